/*
 * A compound view that inflates a layout with a message field and share and cancel buttons, then
 * exposes only the message text and the two click listeners to callers. The starting message comes
 * from the PostView "message" attribute in XML.
 */
package com.zalvetia.android.social.facebook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import de.solralor.fun.R;

public class FacebookPostView extends FrameLayout {
	private final EditText messageEditText;
	private final Button shareButton;
	private final Button cancelButton;
	
	public FacebookPostView(final Context context) {
		this(context, null);
	}

	public FacebookPostView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors end here, so the lookups below always run after inflation; looking
	 * the children up before inflating would return null.
	 */
	public FacebookPostView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the layout's views under this FrameLayout, which is
		// what lets findViewById find them.
		inflater.inflate(R.layout.facebook_widget_post, this);

		messageEditText = (EditText) findViewById(R.id.facebook_widget_post_message);
		shareButton = (Button) findViewById(R.id.facebook_widget_post_share);
		cancelButton = (Button) findViewById(R.id.facebook_widget_post_cancel);

		// The initial message; null when the attribute is not set.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PostView, 0, 0);
		final String message = attributes.getString(R.styleable.PostView_message);
		// Returns the TypedArray to the framework's pool, so it must come after the last read from
		// it.
		attributes.recycle();

		setMessage(message);
	}
	
	public void setMessage(final String message) {
		messageEditText.setText(message);
	}

	public String getMessage() {
		// Gives "" rather than null when the field is empty, even if setMessage was passed null.
		return messageEditText.getText().toString();
	}
	
	public void setOnShareClickListener(View.OnClickListener listener) {
		shareButton.setOnClickListener(listener);
	}
	
	public void setOnCancelClickListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}
}
