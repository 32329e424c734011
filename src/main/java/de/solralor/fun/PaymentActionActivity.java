/*
 * Runs the payment-choice screen for an order built from an address and two images. onCreate reads
 * the HD flag, the address and the front and back image URIs from the intent extras, then sets up
 * the PayPal library against the sandbox or live server. A background task fetches the product,
 * opens both images, starts a transaction and places the order. It stores the transaction token
 * and the PayPal device reference token in fields that the UI thread reads afterwards. Once the
 * task finishes, the price is shown and the buttons are wired, and each payment choice opens
 * PayPalWebActivity; result code 176 from that screen is passed back to this screen's caller.
 */
package de.solralor.fun;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;

import de.solralor.fun.model.AddressContainer;
import de.solralor.fun.model.Image;
import de.solralor.fun.model.ImagesContainer;
import de.solralor.fun.model.PaymentInfo;
import de.solralor.fun.model.Product;
import de.solralor.fun.model.Response;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PaymentActionActivity extends PaymentActivity {
	/**
	 * Passed to PayPal.initWithAppID: 0 selects the sandbox server, 1 the live server.
	 */
	private int PAYMENT_SERVER;
	private AddressContainer	addressContainer;
	private InputStream					frontIs;
	private InputStream					backIs;
	private boolean							isHd;
	/**
	 * Transaction token from initTransaction; it is sent to the web screen for both payment
	 * methods.
	 */
	private String									token;
	private Product									product;
	/**
	 * Device reference token from PayPal, read after the order is placed; preparePayment refuses
	 * the PayPal path while it is empty.
	 */
	private String									tokenPaypal;
	private String									APP_ID;
	private static final String			TAG			= "Payment Module. Payment";
	private Button								paypalButton;
	private int									height;
	private int									width;
	private static final int					REQUEST_CODE	= 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_payment);

		Uri frontUri = null;
		Uri backUri = null;
		Bundle b = getIntent().getExtras();
		// When there are no extras, the fields stay null, so the null check below also shows the
		// address/images error dialog.
		if (b==null){
			showErrorDialog();
		}else{
		isHd = b.getBoolean("extra_is_hd_for_id");
		addressContainer = b.getParcelable("address.container.extra");

		frontUri = (Uri) b.get("front_pic_url");
		backUri = (Uri) b.get("back_pic_url");
		}
		dismissDialog();
		// set values for request to paypal
		dismissDialog();
		APP_ID = getString(R.string.paypal_api_key);
		// Any environment string containing "SAND" picks the sandbox; every other value picks the
		// live server.
		if (getString(R.string.paypal_environment).contains("SAND")) {
			// sandbox server
			PAYMENT_SERVER = 0;

		} else {
			// live server
			PAYMENT_SERVER = 1;
		}

		if (addressContainer == null || backUri == null || frontUri == null) {
			showErrorDialog(R.string.payment, R.string.null_address_or_images);
		} else {
			// The PayPal instance is created only once; later visits reuse it, and the language is
			// reset on each create.
			if (PayPal.getInstance() == null) {
				PayPal.initWithAppID(this, APP_ID, PAYMENT_SERVER);
			}
			PayPal.getInstance().setLanguage("en_US");

			// start paypal payment handling and preloading data

			new CreationActivityTask().execute(frontUri, backUri);
		}

	}

	private class CreationActivityTask extends AsyncTask<Uri, Object, Integer> {

		@Override
		protected Integer doInBackground(Uri... params) {
			// Stays -1 unless the order was actually placed, so onPostExecute treats a failed step
			// or a missing response as an error.
			int operationStatus = -1;
			try {
				// Product is assigned before any other step, so its price can still be shown even
				// when the later steps fail.
				product = Product.parseProduct((getController().productInfo(isHd)));
				frontIs = getContentResolver().openInputStream(params[0]);
				backIs = getContentResolver().openInputStream(params[1]);
				final Image front = new Image("front", frontIs);
				final Image back = new Image("back", backIs);
				List<Image> list = new ArrayList<Image>() {
					{
						add(front);
						add(back);
					}

				};
				Log.e(TAG, "list created");
				ImagesContainer imagesContainer = new ImagesContainer(list);
				Response initTransactionResponse = getController().initTransaction(isHd);
				Log.e(TAG, "tranaction inited");
				// The order is placed only when the transaction start returns error code 0;
				// otherwise the status stays -1.
				if (initTransactionResponse != null && initTransactionResponse.getErrorCode() == 0) {
					token = initTransactionResponse.getToken();
					PaymentInfo paymentInfo = new PaymentInfo(addressContainer, token, product,
							imagesContainer);
					Log.e(TAG, "try to place order");
					Response placeOrderResponse = getController().placeOrderAction(paymentInfo);
					tokenPaypal = PayPal.getInstance().getDeviceReferenceToken();
					if (placeOrderResponse == null) {
						Log.e("payment", "null. try go");
					} else {
						Log.e("payment", "Not null place order. HURAH! go to web view");
						operationStatus = placeOrderResponse.getErrorCode();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "error while creating AsyncTask");
			}
			return operationStatus;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dismissDialog();
			// Any status other than 0 shows the error, for example -1 from a failed transaction
			// start or a nonzero code from placing the order.
			if (result != 0) {
				showErrorDialog(R.string.payment, R.string.error_payment);
			}
			// Buttons are wired only once a product is known; without one, the screen offers no
			// payment action.
			if (product != null) {
				((TextView) findViewById(R.id.price)).setText(product.getPrice() + " "
						+ product.getCurrency());
				initButtons();
			}
		}

		@Override
		protected void onPreExecute() {
			dismissDialog();
			showProgressDialog();
		}
	}

	private void initButtons() {
		ImageView facebookButton = (ImageView) findViewById(R.id.facebook_like);
		facebookButton.setOnClickListener(facebookLikerListener);
		findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.yukee).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		LinearLayout mCreditForegroundLayout = (LinearLayout) findViewById(R.id.credit_button);
		mCreditForegroundLayout.setOnClickListener(creditListener);
		// Stores the credit layout's declared size in fields; the layout itself is not resized
		// here.
		height = mCreditForegroundLayout.getLayoutParams().height;
		width = mCreditForegroundLayout.getLayoutParams().width;

		ImageView imageView = new ImageView(this);

		imageView.setImageResource(R.drawable.btn_visa);
		mCreditForegroundLayout.setVisibility(LinearLayout.VISIBLE);
		 if (PayPal.getInstance() == null) {
		 PayPal.initWithAppID(this, APP_ID, PAYMENT_SERVER);
		 }
		 // Marks the library as initialized if it is not already, since PayPal was set up directly
		 // rather than through its own flow.
		 if (!PayPal.getInstance().isLibraryInitialized()) {
		 PayPal.getInstance().setLibraryInitialized(true);
		 }

		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Adds the Visa image inside the credit layout, which makes the whole layout the clickable
		// credit card button.
		mCreditForegroundLayout.addView(imageView, layoutParameters);

		if (product == null) {
			return;
		}
		// both payment methods are always offered; hide one button only if a single method remains
		product.getPossibles().add("cc");
		 product.getPossibles().add("pp");
		 // With a single remaining method, "pp" hides the credit layout and any other value hides
		 // the PayPal button.
		 if (product.getPossibles().size() < 2) {
		 if (((String) product.getPossibles().get(0)).equalsIgnoreCase("pp")) {
		 mCreditForegroundLayout.setVisibility(LinearLayout.GONE);
		 } else
		 paypalButton.setVisibility(Button.GONE);
		 }

	}

	private View.OnClickListener	creditListener			= new View.OnClickListener() {

																									@Override
																									public void onClick(View v) {
																										preparePayment(PaymentMethod.CREDITCARD);
																									}
																								};
	private View.OnClickListener	paypalListener			= new View.OnClickListener() {

																									@Override
																									public void onClick(View v) {
																										Log.e(TAG, "onclick paypal");
																										preparePayment(PaymentMethod.PAYPAL);
																									}
																								};

	private enum PaymentMethod {
		PAYPAL, CREDITCARD;
	}

	private View.OnClickListener	facebookLikerListener	= new View.OnClickListener() {

																									@Override
																									public void onClick(View v) {
																										FacebookDialog facebookDialog = new FacebookDialog(
																												PaymentActionActivity.this);
																										facebookDialog
																												.setUrl("http://m.facebook.com/example.page?id=000000000000000&refsrc=http%3A%2F%2Fwww.facebook.com%2Fexample.page&_rdr");
																										facebookDialog.show();
																									}
																								};

	/**
	 * PayPal needs the device reference token as well as the transaction token; the credit card
	 * path needs only the transaction token.
	 */
	private void preparePayment(PaymentMethod pp) {
		
		
		if (pp.equals(PaymentMethod.PAYPAL)) {
			if (!TextUtils.isEmpty(tokenPaypal)) {
				dismissDialog();
				Intent i = new Intent(PaymentActionActivity.this, PayPalWebActivity.class);

				i.putExtra("token.paypal_extra", tokenPaypal);
				i.putExtra("token.trasaction_extra", token);
				startActivityForResult(i, REQUEST_CODE);
			} else {
				dismissDialog();
				showErrorDialog(R.string.payment, R.string.error_paypal_internal);
			}
		}
		else{
			//credit card action
			creditCardAction();
		}
	}
	
	/**
	 * Opens the same web screen as PayPal but without the PayPal token, so that screen has to tell
	 * the two methods apart by the missing extra.
	 */
	private void creditCardAction(){
		Intent i = new Intent(PaymentActionActivity.this, PayPalWebActivity.class);
		dismissDialog();
		i.putExtra("token.trasaction_extra", token);
		startActivityForResult(i, REQUEST_CODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The button is looked up and wired again on each resume, and sized to the Visa drawable's
		// intrinsic size so both payment buttons match.
		paypalButton = (Button) findViewById(R.id.payment_paypal_button);

		paypalButton.setOnClickListener(paypalListener);
		Resources r = getResources();
		Drawable d = r.getDrawable(R.drawable.btn_visa);
		paypalButton.setHeight(d.getIntrinsicHeight());
		paypalButton.setWidth(d.getIntrinsicWidth());

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE) {
			// Only result 176 for this request is forwarded to the caller before finishing; any
			// other result leaves this screen open for another try.
			if (resultCode == 176) {
				setResult(176);
				finish();
			}
		}
	}

}
