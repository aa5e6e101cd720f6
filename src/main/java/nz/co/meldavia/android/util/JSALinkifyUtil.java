package nz.co.meldavia.android.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A collection of utilities that perform misc operations involving the usage of {@link
 * android.text.util.Linkify}.
 */
public final class JSALinkifyUtil {

    /**
     * This interface allows you to override the default behaviour of the {@code ClickableSpan}
     * within a given Span.
     */
    public static interface OnLinkClickListener {
        public void onLinkClick(CharSequence link);
    }

    /**
     * Iterates through all urls within the Spanned CharSequence (if appropriate) and replaces
     * their behaviour with a new {@code ClickableSpan} with your supplied {@code OnLinkClickListener}.
     * This allows you to override the default link behaviour in finer detail.
     *
     * @param textView          A {@code TextView} that you would like to perform the hijack on
     * @param linkClickListener The {@code OnLinkClickListener} that will provide the replacement
     *                          behaviour
     */
    public static void hijackLinks(TextView textView, OnLinkClickListener linkClickListener) {
        // Support Spannable links in text
        CharSequence text = textView.getText();
        // Only Spannable text can have its spans replaced; plain strings are left unchanged, so
        // the TextView needs text stored as Spannable for this to take effect.
        if (text instanceof Spannable) {
            hijackUrlLinks((Spannable) text, linkClickListener);
        }
    }

    /**
     * Iterates through the provided Spannable and replaces all {@code URLSpan}s with
     * {@code ClickableSpan}s.
     *
     * @param spannable         The {@code Spannable} that contains the urls {@code (Linkify.ALL)}
     * @param linkClickListener The {@code OnLinkClickListener} that will provide the replacement
     *                          behaviour
     */
    public static void hijackUrlLinks(Spannable spannable, OnLinkClickListener linkClickListener) {
        // This collects only URLSpans, such as those added by Linkify. ClickableSpans added by an
        // earlier call are not collected again, so repeated calls do not wrap links twice.
        URLSpan[] oldSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);

        // Iterate backwards over the found spans
        for (int i = oldSpans.length - 1; i >= 0; i--) {
            URLSpan oldSpan = oldSpans[i];

            // Replace the span with our hijacked span implementation
            int start = spannable.getSpanStart(oldSpan);
            int end = spannable.getSpanEnd(oldSpan);
            // The old span is removed before the new one is set over the same range, so each link
            // has one click handler instead of two.
            spannable.removeSpan(oldSpan);
            LinkClickableSpan span = new LinkClickableSpan(linkClickListener, oldSpan.getURL());
            // EXCLUSIVE_EXCLUSIVE stops the span from growing when text is inserted at either
            // edge.
            spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * This {@code ClickableSpan} implementation will notify its {@code OnLinkClickListener} when
     * clicked
     */
    private static class LinkClickableSpan extends ClickableSpan {

        private OnLinkClickListener mLinkClickListener;
        private CharSequence mLink;

        /**
         * Creates the {@code ClickableSpan}
         *
         * @param linkClickListener The {@code OnLinkClickListener} that will provide the
         *                          replacement behaviour
         * @param link              The {@code CharSequence} that contains the link that will be
         *                          accessed when clicked
         */
        private LinkClickableSpan(OnLinkClickListener linkClickListener, CharSequence link) {
            mLinkClickListener = linkClickListener;
            mLink = link;
        }

        /**
         * When clicked, the link is passed to the {@code OnLinkClickListener}
         */
        @Override
        public void onClick(View widget) {
            // Throws if a null listener was supplied, because nothing checks for it before the
            // click.
            mLinkClickListener.onLinkClick(mLink);
        }

    }

}
