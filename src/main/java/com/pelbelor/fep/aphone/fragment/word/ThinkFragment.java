/*
 * Shows one word for the learner to recall. The current ViewMode decides which one of word text,
 * picture or meaning is visible, and the "show answer" button reveals all three. When the word has
 * an image URL that is not yet on disk, onCreateView registers on EventBus and starts a download
 * keyed by the URL's hash. onEventMainThread redraws when a success event with that key arrives.
 * show(false) runs after the view is created, on a mode change and after the download. show(true)
 * runs on the answer tap and is undone by the next show(false).
 */
package com.pelbelor.fep.aphone.fragment.word;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.study.HomeworkReciteWordsActivity.ViewMode;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.DownloadEvent;

import java.io.File;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * A word's page to think about: the read mode shows the word, the image mode its picture, the
 * dictation mode (Comment) its meaning, with its audio; "看答案" shows the rest.
 */
public class ThinkFragment extends Fragment implements View.OnClickListener {
    /**
     * Set by newInstance as a plain field rather than an argument, so it holds only what
     * newInstance or setViewMode last gave it.
     */
    private ViewMode viewMode;
    /**
     * The hash of the image URL, widened to long; it stays 0 when no download was started.
     */
    private long imageKey;

    public static ThinkFragment newInstance(ReciteWordEntity word, ViewMode viewMode) {
        ThinkFragment fragment = new ThinkFragment();
        Bundle args = new Bundle();
        args.putSerializable("word", word);
        fragment.setArguments(args);
        fragment.viewMode = viewMode;
        return fragment;
    }

    /**
     * Before the view exists the mode is only stored, and onViewCreated applies it. Afterwards
     * show(false) also hides an answer that was revealed.
     */
    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        if (getView() != null) {
            show(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReciteWordEntity word = BrowseFragment.word(this);
        View view = inflater.inflate(R.layout.word_think_fragment, container, false);
        ((TextView) view.findViewById(R.id.tv_word)).setText(word.english_text);
        ((TextView) view.findViewById(R.id.tv_meaning)).setText(word.chinese_text);
        view.findViewById(R.id.tv_speaker).setOnClickListener(BrowseFragment.player(word.audio_url));
        view.findViewById(R.id.tv_show_answer).setOnClickListener(this);
        // The image path uses type 1 in getLocalPath, matching image.type, so the same file is
        // checked here and in show().
        if (!TextUtils.isEmpty(word.image_url)) {
            ResourceFileEn image = new ResourceFileEn();
            image.type = 1;
            image.url = word.image_url;
            if (!new File(DownloadCacheHelper.getLocalPath(1, 0, image.url)).exists()) {
                ArrayList<ResourceFileEn> files = new ArrayList<>();
                files.add(image);
                // The same key goes to DownloadCacheHelper.get and is compared in
                // onEventMainThread, tying the answer to this image.
                imageKey = image.url.hashCode();
                // Registration comes before the download starts, so a quick SUCCESS event still
                // finds this fragment subscribed.
                EventBus.getDefault().register(this);
                DownloadCacheHelper.get(imageKey).download(files, null);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        show(false);
    }

    /**
     * Events for other keys and any state other than SUCCESS are ignored; getView() is checked
     * because show() needs the view.
     */
    public void onEventMainThread(DownloadEvent event) {
        if (event.key == imageKey && event.state == DownloadEvent.DownloadState.SUCCESS && getView() != null) {
            show(false);
        }
    }

    /**
     * Unregistering before the view is torn down stops download events from reaching show()
     * without a view.
     */
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        show(true);
    }

    /** What the mode shows, or everything. */
    private void show(boolean all) {
        // getView() must be non-null here; every caller either runs after onViewCreated or checks
        // getView() first.
        View view = getView();
        String imageUrl = BrowseFragment.word(this).image_url;
        ImageView image = (ImageView) view.findViewById(R.id.iv_word_image);
        // The bitmap is decoded again from disk on each call; when the file is not there yet, the
        // ImageView is left unchanged.
        File stored = TextUtils.isEmpty(imageUrl) ? null : new File(DownloadCacheHelper.getLocalPath(1, 0, imageUrl));
        if (stored != null && stored.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(stored.getPath()));
        }
        // Example: in Image mode show(false) shows only the picture and the answer button, while
        // show(true) shows picture, word and meaning and hides the button.
        image.setVisibility(all || viewMode == ViewMode.Image ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tv_word).setVisibility(all || viewMode == ViewMode.Read ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tv_meaning).setVisibility(all || viewMode == ViewMode.Comment ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tv_show_answer).setVisibility(all ? View.GONE : View.VISIBLE);
    }
}
