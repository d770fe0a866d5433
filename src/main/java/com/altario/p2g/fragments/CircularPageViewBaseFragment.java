/*
 * Shows one circular page image with a spinner and a retry control. Subclasses supply the layout
 * id and the image URL. onCreateView inflates the layout, binds its views through ButterKnife and
 * starts a Picasso load, and Picasso reports back through onSuccess or onError to switch between
 * the image, the spinner and the retry controls.
 */
package com.altario.p2g.fragments;

import android.opengl.GLES10;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.altario.AlbertsonsMarketCircular.R;
import com.altario.p2g.gui.misc.TouchImageView;
import com.altario.util.DataUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Base for the circular full page view screen fragments.
 */
public abstract class CircularPageViewBaseFragment extends Fragment implements Callback {
    @InjectView(R.id.circular_page_view_spinner)
    protected ProgressBar progressBar;

    @InjectView(R.id.circulars_circularPage_imageView)
    protected TouchImageView circularPageImageView;

    @InjectView(R.id.circular_image_retry_button)
    protected Button retryButton;

    @InjectView(R.id.circular_image_error_textView)
    protected TextView retryTextView;

    /**
     * Page index; subclasses set it before the view is created, and it is stored as the image
     * view's tag.
     */
    protected int position;

    private void loadImage(String imageUrl) {
        // A blank URL starts no request, so neither onSuccess nor onError is called.
        if (!DataUtils.isBlank(imageUrl)) {
            Picasso.with(getActivity()).load(imageUrl).into(circularPageImageView, this);
        }
    }

    @Override
    public void onSuccess() {
        // Get the max texture size of the device
        int[] maxTextureSize = new int[1];
        // The constant is passed as the query name to glGetIntegerv, which fills
        // maxTextureSize[0]. A result of 0 skips the size check. With a result of 4096, a
        // 5000×3000 image is treated as failed and routed to onError.
        int GL_MAX_TEXTURE_SIZE = 3379;
        GLES10.glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // If a max size is known, an image exceeding it in either dimension is treated as a failed load.
        if (maxTextureSize[0] != 0 && (circularPageImageView.getDrawable().getIntrinsicHeight() > maxTextureSize[0]
                || circularPageImageView.getDrawable().getIntrinsicWidth() > maxTextureSize[0])) {
            onError();
        } else {
            progressBar.setVisibility(View.GONE);
            circularPageImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError() {
        progressBar.setVisibility(View.GONE);
        setRetryVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        ButterKnife.inject(this, view);


        loadImage(getImageUrl());

        // Stores the index on the view so touch handlers can read it back from the tag.
        circularPageImageView.setTag(position); //Set the position to tag allowing to get on touch event

        return view;
    }

    protected abstract int getLayoutResource();

    protected void setRetryVisibility(int visibility) {
        retryButton.setVisibility(visibility);
        retryTextView.setVisibility(visibility);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending load is cancelled before ButterKnife.reset nulls the fields, so a late
        // onSuccess or onError does not run against nulled views.
        Picasso.with(getActivity()).cancelRequest(circularPageImageView);
        ButterKnife.reset(this);
    }

    protected abstract String getImageUrl();

    @OnClick(R.id.circular_image_retry_button)
    public void onRetryButtonClicked() {
        // The retry controls are hidden and the spinner shown before the new request, because
        // onSuccess and onError both hide the spinner again.
        setRetryVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadImage(getImageUrl());
    }

    @OnClick(R.id.circulars_circularPage_imageView)
    public abstract void onCircularImageViewClicked(View view);
}
