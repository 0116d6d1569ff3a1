package com.bravano.vvportal.epubx.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.epubx.activity.model.AltContent;

// The alt-text bubble of a chapter: shown over the page below (or above) the tapped box; a tap closes it.
public class ShowAltFragment extends Fragment {

    private AltContent altContent;

    public static ShowAltFragment newInstance(AltContent altContent) {
        ShowAltFragment fragment = new ShowAltFragment();
        Bundle args = new Bundle();
        args.putSerializable("altContent", altContent);
        fragment.setArguments(args);
        return fragment;
    }

    public static AltContent buildAltContent(String text, float left, float top, float right, float bottom,
                                             int textSize, float scale, boolean nightMode, boolean pixelCoords) {
        AltContent altContent = new AltContent();
        altContent.text = text;
        altContent.left = left;
        altContent.top = top;
        altContent.right = right;
        altContent.bottom = bottom;
        altContent.textSize = textSize;
        altContent.scale = scale;
        altContent.nightMode = nightMode;
        altContent.pixelCoords = pixelCoords;
        return altContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_epubx_show_alt, container, false);
        altContent = (AltContent) getArguments().getSerializable("altContent");

        TextView textView = view.findViewById(R.id.tv_epubx_alt_text);
        textView.setText(altContent.text);
        if (altContent.textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, altContent.textSize);
        }
        textView.setTextColor(altContent.nightMode ? Color.LTGRAY : Color.BLACK);
        textView.setBackgroundColor(altContent.nightMode ? Color.DKGRAY : Color.WHITE);

        view.setOnClickListener(v -> dismiss());
        view.post(() -> placeBubble(view, textView));
        return view;
    }

    private void placeBubble(View root, TextView textView) {
        float factor = altContent.pixelCoords || altContent.scale <= 0 ? 1f : altContent.scale;
        int top = (int) (altContent.top * factor);
        int bottom = (int) (altContent.bottom * factor);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        if (bottom < root.getHeight() / 2) {
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.topMargin = bottom;
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = Math.max(0, root.getHeight() - top);
        }
        textView.setLayoutParams(params);
    }

    private void dismiss() {
        Activity activity = getActivity();
        if (activity instanceof Callback) {
            ((Callback) activity).onAltDismissed();
        } else if (activity != null) {
            getFragmentManager().popBackStack();
        }
    }

    public interface Callback {
        void onAltDismissed();
    }
}
