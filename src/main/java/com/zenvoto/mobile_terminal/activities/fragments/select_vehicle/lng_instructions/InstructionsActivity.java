package com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.polsat.stacjeneso.R;

import app.model.VehicleProduct;

/**
 * Plays an LNG instruction video: the video of the vehicle product in extra "vehicle_product", under the
 * title of extra "video_type". Returns when the video ends, cannot be played, or the user goes back; the
 * callers go on whatever the result.
 */
public class InstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        VehicleProduct product = (VehicleProduct) getIntent().getSerializableExtra("vehicle_product");
        VehicleProduct.VideoType type = (VehicleProduct.VideoType) getIntent().getSerializableExtra("video_type");

        TextView title = findViewById(R.id.instructions_title);
        if (type == VehicleProduct.VideoType.CHECK)
            title.setText(R.string.instructions_check);
        else if (type == VehicleProduct.VideoType.BIGGER)
            title.setText(R.string.instructions_bigger);
        else if (type == VehicleProduct.VideoType.SMALLER)
            title.setText(R.string.instructions_smaller);
        else
            title.setText(R.string.instructions_general);

        VideoView video = findViewById(R.id.instructions_video);
        video.setOnCompletionListener(player -> finish());
        video.setOnErrorListener((player, what, extra) -> {
            finish();
            return true;
        });
        if (product == null || product.getVideoUrl() == null || product.getVideoUrl().isEmpty()) {
            finish();
            return;
        }
        video.setVideoURI(Uri.parse(product.getVideoUrl()));
        video.start();
    }
}
