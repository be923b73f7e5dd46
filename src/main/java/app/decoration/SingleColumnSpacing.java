package app.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

/**
 * Spacing of a one-column list: the rows are separated vertically by the app's spacing, with none on the
 * sides.
 */
public class SingleColumnSpacing extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SingleColumnSpacing(Context context) {
        this.spacing = context.getResources().getDimensionPixelSize(R.dimen.spacing_in_pixels);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? spacing : 0, 0, spacing);
    }
}
