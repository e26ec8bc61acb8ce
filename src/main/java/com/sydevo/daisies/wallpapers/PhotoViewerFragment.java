/*
 * Builds one viewer page from values kept in its arguments, so a page restored after recreation is
 * rebuilt the same way. newInstance fills the arguments and hands over the image cache.
 * onCreateView sets the texts, applies the stored caption state without a fade, and shows the
 * photo from the cache at once or when its load lands. setCaptionsVisible stores the new state in
 * the arguments first, so it also reaches a page whose view does not exist yet.
 */
package com.sydevo.daisies.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/** One page of the photo viewer: the photo, with its title and caption over it. */
public class PhotoViewerFragment extends Fragment {

    private static final String PATH = "path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTIONS_VISIBLE = "captions_visible";

    private ImageCache imageCache;
    private View captionArea;

    public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean captionsVisible, ImageCache imageCache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(PATH, path);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        // The cache is kept in a plain field, not in the arguments, so a fragment recreated by the
        // system starts without it.
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(CAPTION));
        captionArea = view.findViewById(R.id.caption_area);
        // animate is false, so the page appears already in its state instead of fading in.
        setCaptionsVisible(args.getBoolean(CAPTIONS_VISIBLE), false);

        // A page restored after its activity was recreated was not handed a cache.
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }
        String path = args.getString(PATH);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        // The tag is set before the request, so the callback can tell whether the view still waits
        // for this path.
        photo.setTag(path);
        BitmapDrawable drawable = imageCache.getDrawable(path, new ImageCallback(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // A cache hit starts no load, so the tag is cleared here, as the callback would have
            // done.
            photo.setTag(null);
        }
        // A long press on the photo opens the activity's context menu.
        getActivity().registerForContextMenu(photo);
        return view;
    }

    /** Shows or hides the caption area, fading it when animate is true. */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Stored first, so pages with no view yet, and pages restored later, take the new state.
        getArguments().putBoolean(CAPTIONS_VISIBLE, visible);
        if (captionArea == null) {
            // No view yet; onCreateView applies the stored value.
            return;
        }
        if (animate) {
            // The alpha goes from 0 to 1 when showing and from 1 to 0 when hiding.
            AlphaAnimation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            fade.setDuration(300);
            captionArea.startAnimation(fade);
        }
        // INVISIBLE keeps the area's space in the layout, so nothing else moves when the captions
        // are toggled.
        captionArea.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
