/*
 * Shows one word passed as a Serializable argument: its text, its meaning and its example
 * sentences. Taps play audio through player(). word(), play() and player() are static package
 * helpers that ThinkFragment also uses. play() looks for a local copy of the audio through
 * DownloadCacheHelper first and passes the URL to AudioPlayer only when no stored file exists.
 * refresh() uses only the arguments, so it plays the word whether or not the view exists yet.
 */
package com.pelbelor.fep.aphone.fragment.word;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.util.AudioPlayer;

import java.io.File;

/**
 * A word's page to browse: the word and its meaning, then its example sentences; a tap on the word
 * or a sentence plays it, and the word plays when its page becomes the current one (refresh).
 */
public class BrowseFragment extends Fragment {

    public static BrowseFragment newInstance(ReciteWordEntity word, boolean isHomework) {
        BrowseFragment fragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putSerializable("word", word);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ThinkFragment reads its argument through this method too, so both fragments must store the
     * word under the "word" key.
     */
    static ReciteWordEntity word(Fragment fragment) {
        return (ReciteWordEntity) fragment.getArguments().getSerializable("word");
    }

    /** Plays the audio file, from storage if it was fetched. */
    static void play(String url) {
        // A null or empty URL plays nothing, so a word or sentence without audio stays silent when
        // tapped.
        if (!TextUtils.isEmpty(url)) {
            // Audio is looked up with the same (2, 0, url) path scheme each time; if that file is
            // absent, the remote URL itself is handed to the player.
            File stored = new File(DownloadCacheHelper.getLocalPath(2, 0, url));
            AudioPlayer.getInstance().play(stored.exists() ? stored.getPath() : url, 0, 0);
        }
    }

    static View.OnClickListener player(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(url);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReciteWordEntity word = word(this);
        View view = inflater.inflate(R.layout.word_browse_fragment, container, false);
        TextView wordText = (TextView) view.findViewById(R.id.tv_word);
        wordText.setText(word.english_text);
        wordText.setOnClickListener(player(word.audio_url));
        ((TextView) view.findViewById(R.id.tv_meaning)).setText(word.chinese_text);
        LinearLayout sentences = (LinearLayout) view.findViewById(R.id.ll_sentences);
        // A null sentence list builds no sentence views; the null test sits in the loop condition,
        // so it is checked before each get.
        for (int i = 0; word.example_sentence != null && i < word.example_sentence.size(); i++) {
            TextView sentence = (TextView) inflater.inflate(R.layout.word_sentence_item, sentences, false);
            sentence.setText(word.example_sentence.get(i));
            // The sentence and audio lists may differ in length. A sentence without a matching URL
            // gets no click listener. Example: with 3 sentences and 2 URLs, the third sentence is
            // silent.
            if (word.sentence_audio_url != null && i < word.sentence_audio_url.size()) {
                sentence.setOnClickListener(player(word.sentence_audio_url.get(i)));
            }
            sentences.addView(sentence);
        }
        return view;
    }

    public void refresh() {
        play(word(this).audio_url);
    }
}
