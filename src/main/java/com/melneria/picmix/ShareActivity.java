/*
 * Shows a saved image and shares it. onCreate reads a file path from the ImageUri extra, decodes
 * that file into the shareImage view and wires the share button. onClick later puts the same path
 * into an ACTION_SEND intent typed image/jpeg and starts it through a chooser. The imagePath field
 * is the state the two methods share, so onClick depends on onCreate having run first.
 */
package com.melneria.picmix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.File;

/**
 * Share screen. Shows the saved mix named by the extra ImageUri (a file path) and shares it as a
 * JPEG through the chooser.
 */
public class ShareActivity extends Activity implements OnClickListener {

    String imagePath;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                // Uri.fromFile gives a file Uri for the same path that onCreate decoded, so the
                // file shared is the one shown on screen.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));

                startActivity(Intent.createChooser(intent, "Share"));
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        imagePath = getIntent().getStringExtra("ImageUri");
        ((ImageView) findViewById(R.id.shareImage)).setImageBitmap(BitmapFactory.decodeFile(imagePath));

        findViewById(R.id.share).setOnClickListener(this);
    }
}
