/*
 * Mutable holder for one search hit: page number, styled text, row span and a list of integer-pair
 * match ranges.
 */
package com.bravano.vvportal.search.highlight;

import android.text.SpannableStringBuilder;
import android.util.Pair;

import java.util.ArrayList;

public class HighlightedHit {
    public int pageNo;
    public SpannableStringBuilder text;
    public int rowStart;
    public int rowEnd;
    public ArrayList<Pair<Integer, Integer>> matchRanges = new ArrayList<>();
}
