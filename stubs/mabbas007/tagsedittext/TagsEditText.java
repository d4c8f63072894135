/*
 * Stand-in for the TagsEditText widget library, which no registry here serves. Written from this
 * app's callers alone: an EditText whose space-separated words become tags, with only the members
 * that MessageFragment calls.
 */
package mabbas007.tagsedittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * In this stub, tags stay plain space-separated text in the field, and the last word becomes a tag
 * only once a space follows it; the TagsEditText library instead draws each tag as a styled chip
 * with a close icon.
 */
public class TagsEditText extends EditText {

    public interface TagsEditListener {
        void onTagsChanged(Collection<String> tags);

        void onEditingFinished();
    }

    private List<String> mTags = new ArrayList<>();
    private TagsEditListener mListener;
    private boolean mUpdating;

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mUpdating) {
                    // A word becomes a tag once a space follows it.
                    String text = s.toString();
                    int end = text.lastIndexOf(' ');
                    List<String> tags = words(end < 0 ? "" : text.substring(0, end));
                    if (!tags.equals(mTags)) {
                        mTags = tags;
                        notifyTagsChanged();
                    }
                }
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && mListener != null) {
                    mListener.onEditingFinished();
                }
                return false;
            }
        });
    }

    /** A copy of the tags, which the caller may change. */
    public List<String> getTags() {
        return new ArrayList<>(mTags);
    }

    public void setTags(String... tags) {
        List<String> list = new ArrayList<>();
        for (String tag : tags) {
            list.addAll(words(tag));
        }
        mTags = list;
        mUpdating = true;
        setText(list.isEmpty() ? "" : TextUtils.join(" ", list) + " ");
        setSelection(length());
        mUpdating = false;
        notifyTagsChanged();
    }

    public void setTagsListener(TagsEditListener listener) {
        mListener = listener;
    }

    private void notifyTagsChanged() {
        if (mListener != null) {
            mListener.onTagsChanged(getTags());
        }
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            if (word.length() > 0) {
                words.add(word);
            }
        }
        return words;
    }
}
