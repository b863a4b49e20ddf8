/*
 * Shows an image whose file path arrives in the "img" extra of the launching intent, and offers
 * button handlers to share it, send it to the com.whatsapp package, or copy it into the public
 * Downloads folder. Each handler rereads that extra from getIntent() instead of storing it, so the
 * ImageView is the only field. Sharing hands out a FileProvider content URI and grants the
 * receiver read access. One variant instead decodes the file into a bitmap and inserts it into the
 * media store. Saving copies the bytes and then asks the media scanner to index the new file.
 */
package br.com.gartevex.whatssemcontatowhatsdiretodirectchatforwhats;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ViewImage extends AppCompatActivity {

    /**
     * Assigned in onCreate after setContentView, so it is null before that.
     */
    ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        Intent intent = getIntent();
        String message = intent.getStringExtra("img");

        imageView = findViewById(R.id.imageView);
        // Glide treats the extra as a path or URL and fills the view asynchronously, so onCreate
        // returns before the image appears.
        Glide.with(getApplicationContext()).load(message).into(imageView);
    }


    public void botaoVoltar(View view) {
        onBackPressed();
    }

    public void botaoCompartilhar(View view) {
        Intent intent = getIntent();

        String message = intent.getStringExtra("img");
        // The extra must be an absolute path that the provider authority below is configured to
        // serve; otherwise getUriForFile throws.
        File imagemEntrada = new File(message);

        //1º Passo:Get uri of the file
        Uri uriImage = FileProvider.getUriForFile(this, "br.com.gartevex.whatssemcontatowhatsdiretodirectchatforwhats.provider", imagemEntrada);

        //2ºPasso : Create a sharing intent
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        // Without this flag the receiving app cannot open the content URI, since the file itself
        // is private to this app.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //3ºPasso: Add the 'uriImage' to the sharing intent
        sendIntent.putExtra(Intent.EXTRA_STREAM, uriImage);

        //4º Passo : Broadcast the Sharing Intent
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.textoCompartilharImagem)));
    }

    /**
     * Shares a copy rather than the file. The image is decoded to a Bitmap and inserted into the
     * media store, and that media store URI goes into EXTRA_STREAM.
     */
    public void botaoCompartilhar1234(View view) {
        Intent intent = getIntent();

        String message = intent.getStringExtra("img");
        File imagemEntrada = new File(message);

        //1º Passo:Get uri of the file
        Uri uriImage = FileProvider.getUriForFile(this, "br.com.gartevex.whatssemcontatowhatsdiretodirectchatforwhats.provider", imagemEntrada);

        //2ºPasso - get the file path
        String imageFilePath = imagemEntrada.getPath();

        //3ºPasso - Decode the file into a Bitmap
        Bitmap bitmapImage = BitmapFactory.decodeFile(imageFilePath);

        //4ºPasso : Create a sharing intent
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");

        //5ºPasso : Grants the URI read access
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //6ºPasso: Insert the bitmap into the media store and add its uri to the sharing intent
        String bitmapPath = MediaStore.Images.Media.insertImage(
                getContentResolver(), bitmapImage, null, null);
        // insertImage returns null when the insert fails, and parsing null would give no usable
        // URI, so the user is told and nothing is shared.
        if (bitmapPath == null) {
            Toast.makeText(this, R.string.textoFalhaSalvar, Toast.LENGTH_LONG).show();
            return;
        }
        Uri bitmapUri = Uri.parse(bitmapPath);
        sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);

        //7º Passo : Broadcast the Sharing Intent
        startActivity(Intent.createChooser(sendIntent, "Share image via..."));
    }

    /**
     * Same as botaoCompartilhar, except setPackage limits the chooser to activities of the
     * com.whatsapp package.
     */
    public void botaoRepostar(View view) {
        Intent intent = getIntent();

        String message = intent.getStringExtra("img");
        File imagemEntrada = new File(message);

        //1º Passo:Get uri of the file
        Uri uriImage = FileProvider.getUriForFile(this, "br.com.gartevex.whatssemcontatowhatsdiretodirectchatforwhats.provider", imagemEntrada);

        //2ºPasso : Create a sharing intent
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //3ºPasso: Add the 'uriImage' to the sharing intent
        sendIntent.putExtra(Intent.EXTRA_STREAM, uriImage);

        //4ºPasso : add the Package named of the target application
        sendIntent.setPackage("com.whatsapp");

        //5ºPasso : Broadcast the Sharing Intent
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.textoCompartilharImagem)));
    }

    public void botaoSalvar(View view) {

        Intent intent = getIntent();
        String message = intent.getStringExtra("img");
        File imagemEntrada = new File(message);
        String saveDir = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        // Milliseconds keep names unique per save: 1700000000123 gives "status1700000000123.png".
        // The extension is always .png, and the bytes are copied unchanged.
        String timeStamp = String.format("%d", System.currentTimeMillis());
        String imageFileName = "status" + timeStamp + ".png";
        File imageOut = new File(saveDir, imageFileName);

        try {
            // A missing source file gets the failure toast, and no empty output file is created.
            if (imagemEntrada.exists()) {
                try (InputStream in = new FileInputStream(imagemEntrada);
                     OutputStream out = new FileOutputStream(imageOut)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, so the loop copies up to 1024 bytes per
                    // pass until then.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
                // Runs after the try-with-resources block has closed both streams, so the scanner
                // sees the complete file.
                scanFile(this, Uri.fromFile(imageOut));
                Toast.makeText(this, R.string.textoSalvarImagem, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.textoFalhaSalvar, Toast.LENGTH_LONG).show();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.textoFalhaSalvar, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file URI, so the copied image can appear
     * in media listings.
     */
    private static void scanFile(ViewImage context, Uri imageUri) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(imageUri);
        context.sendBroadcast(scanIntent);
    }

}
