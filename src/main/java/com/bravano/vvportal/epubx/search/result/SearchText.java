/*
 * Lets Java serialization carry a spannable text and its coloured spans: the plain string is
 * written first, then a span count and each span's start, end and colour, and readObject reads
 * them back in that same order. Span types other than ForegroundColorSpan are not written.
 */
package com.bravano.vvportal.epubx.search.result;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SearchText extends SpannableStringBuilder implements Serializable {

    public SearchText() {
        super();
    }

    public SearchText(CharSequence c) {
        super(c);
    }

    // the text and its marked words (the builder itself is not serializable)
    private void writeObject(ObjectOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException once the encoded text exceeds 65535 bytes.
        out.writeUTF(toString());
        ForegroundColorSpan[] spans = getSpans(0, length(), ForegroundColorSpan.class);
        out.writeInt(spans.length);
        for (ForegroundColorSpan span : spans) {
            out.writeInt(getSpanStart(span));
            out.writeInt(getSpanEnd(span));
            out.writeInt(span.getForegroundColor());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // The text must be appended before setSpan, which rejects offsets past the current length.
        append(in.readUTF());
        // A count of zero or less restores no spans.
        for (int n = in.readInt(); n > 0; n--) {
            int start = in.readInt();
            int end = in.readInt();
            setSpan(new ForegroundColorSpan(in.readInt()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
