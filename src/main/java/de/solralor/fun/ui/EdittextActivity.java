package de.solralor.fun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.solralor.fun.R;

/**
 * Edits the postcard's text. It starts with the text of "extra_text_container"; ready returns the
 * edited text as "extra_string" with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class EdittextActivity extends Activity {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edittext);

        editText = (EditText) findViewById(R.id.edittext_for_postcard);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            editText.setText(extras.getString("extra_text_container"));
        }

        findViewById(R.id.ready_edittext).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("extra_string", editText.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
