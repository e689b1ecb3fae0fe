/*
 * Models one post read from a JavaJson object and turns its plain body into styled text for
 * display. The constructor copies the string, date and coordinate fields and trims the body. It
 * then calls parseBodyForFormatting, which strips paired *, _ and *_..._* markers from the text
 * and records where each marked run now sits as a FormatSpan. Those spans become bold, italic or
 * bold-italic StyleSpans on formattedBody, while the unmarked source stays available from
 * getPlainTextBody. Besides re-running parseBodyForFormatting, only votes and userVote can be
 * changed afterwards.
 */
package com.minoto.tripr.models;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This class represents a post in the app.
 */
public class Post implements Serializable {

    private String postId;
    private String userId;
    private String name;
    private String profilePhotoUrl;
    private String body;
    /**
     * Transient, so Java serialization drops it: a deserialized Post has null here until
     * parseBodyForFormatting runs again and rebuilds it from body.
     */
    private transient SpannableString formattedBody;
    private String votes;
    private String userVote;
    private String numberOfComments;
    private Date createdDate;
    private String parentId;
    private String placeId;
    private Double latitude;
    private Double longitude;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public String getPostId() {
        return postId;
    }

    public String getPlainTextBody() {
        return body;
    }

    public SpannableString getFormattedBody() {
        return formattedBody;
    }

    public String getPlaceId() {
        return placeId;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getVotes() {
        return votes;
    }

    public String getUserVote() { return userVote; }

    public String getNumberOfComments() {
        return numberOfComments;
    }

    public Date getCreatedDate() { return createdDate; }

    public String getParentId() {
        return parentId;
    }

    public void setVotes(String votes) {
        this.votes = votes;
    }

    public void setUserVote(String userVote) {
        this.userVote = userVote;
    }

    public Post(JavaJson jsonObject) {
        postId = jsonObject.get("postId").asStringValue();
        // The body is trimmed before parsing, so span offsets refer to the trimmed text;
        // parseBodyForFormatting reads body, so it must run after this assignment.
        body = jsonObject.get("body").asStringValue().trim();
        parseBodyForFormatting();
        numberOfComments = jsonObject.get("comments").asStringValue();
        votes = jsonObject.get("votes").asStringValue();
        createdDate = jsonObject.get("created").asDateValue();
        parentId = jsonObject.get("parentId").asStringValue();
        userId = jsonObject.get("userId").asStringValue();
        name = jsonObject.get("name").asStringValue();
        profilePhotoUrl = jsonObject.get("profilePictureUrl").asStringValue();
        userVote = jsonObject.get("vote").asStringValue();
        placeId = jsonObject.get("placeId").asStringValue();
        longitude = jsonObject.get("lon").asDoubleValue();
        latitude = jsonObject.get("lat").asDoubleValue();
    }

    /**
     * This method abstracts the inner workings of how text formatting is done.
     */
    public void parseBodyForFormatting() {

        // Each range pairs an opening and closing marker with a Typeface style constant; the
        // bold-italic pair is built from the same characters as the single bold and italic
        // markers.
        FormatRange ranges[] = {
                new FormatRange("*", "*", Typeface.BOLD),
                new FormatRange("_", "_", Typeface.ITALIC),
                new FormatRange("*_", "_*", Typeface.BOLD_ITALIC)
        };

        // sort ranges, longer delimiters first
        Arrays.sort(ranges, (lhs, rhs) -> {
            // Longer opening markers sort first, so "*_" (length 2) is matched as one bold-italic
            // marker before the single-character passes can take it apart.
            if (lhs.delimiterBegin.length() >= rhs.delimiterBegin.length()) {
                return -1;
            } else {
                return 1;
            }
        });

        List<FormatSpan> formatSpans = new ArrayList<>();
        // s is the working copy: each match removes its markers from s, so later searches and all
        // recorded offsets refer to the shortened text.
        String s = body;

        // go through each range for formatting
        for (FormatRange range : ranges) {

            // if the indexOf fails, indexOfStart will be -1  and the loop will stop
            // otherwise, for each range of format delimiters (ie. *..*), delete them and record
            // the index range
            for (int indexOfStart = s.indexOf(range.delimiterBegin); indexOfStart != -1; ) {
                // The closing marker is searched only after the opening one, so one character
                // can't serve as both; in "a *b* c" the start is 2 and the search from 3 finds the
                // end at 4.
                int indexOfEnd = s.indexOf(range.delimiterEnd,
                        indexOfStart + range.delimiterBegin.length());

                // exit the loop if the end delimiter has not been found
                if (indexOfEnd == -1) {
                    // An unclosed opening marker ends this style's pass, leaving it and any later
                    // markers of the same style in the text.
                    break;
                }

                // remove the beginning and ending delimiters
                try {
                    // Continuing the example: the middle is "b", the prefix is "a " and the suffix
                    // is " c".
                    String middleText = s.toString().substring(
                            indexOfStart + range.delimiterBegin.length(),
                            indexOfEnd);
                    String prependText = s.substring(0, indexOfStart);
                    String appendText = s.substring(indexOfEnd + range.delimiterEnd.length());
                    // The result is "a b c". The marked text now runs from indexOfStart to
                    // indexOfEnd minus the opening marker's length, exclusive, which is 2..3 here,
                    // covering "b". The next search starts again from the beginning of the
                    // shortened s.
                    s = prependText + middleText + appendText;

                    // adjust all formatSpans
                    for (FormatSpan span : formatSpans) {
                        // Spans recorded earlier shift left for each removed marker, closing
                        // marker first since it lies further right. For "*b* *_a_*" the *_ pass
                        // leaves "*b* a" with span 4..5; the * pass then removes markers at 2 and
                        // 0, moving it to 2..3, still over "a".
                        span.adjustBeforeDeletingDelimiter(indexOfEnd, range.delimiterEnd.length());
                        span.adjustBeforeDeletingDelimiter(indexOfStart, range.delimiterBegin.length());
                    }

                    // add a new formatSpan
                    formatSpans.add(new FormatSpan(
                            indexOfStart,
                            indexOfEnd - range.delimiterBegin.length(),
                            range.style));

                    // get the next indexOfStart
                    indexOfStart = s.indexOf(range.delimiterBegin);

                } catch (IndexOutOfBoundsException e) {

                    // if a substring error occurs, exit this format range
                    break;
                }
            }
        }

        // Consumed markers are gone from s; unmatched ones remain as literal characters.
        formattedBody = new SpannableString(s);

        // set the formatting spans
        for (FormatSpan span : formatSpans) {
            // Each span's end is exclusive, so a span of 2..3 styles exactly one character.
            formattedBody.setSpan(new StyleSpan(span.style), span.start, span.end, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Immutable pairing of an opening marker, a closing marker and the Typeface style applied
     * between them.
     */
    class FormatRange {

        public final String delimiterBegin;
        public final String delimiterEnd;
        public final int style;

        public FormatRange(String delimiterBegin, String delimiterEnd, int style) {
            this.delimiterBegin = delimiterBegin;
            this.delimiterEnd = delimiterEnd;
            this.style = style;
        }

    }

    /**
     * Mutable character range in the working text; start and end (exclusive) move as later markers
     * are deleted.
     */
    private class FormatSpan {

        public int start;
        public int end;
        public final int style;

        public FormatSpan(int start, int end, int style) {
            this.start = start;
            this.end = end;
            this.style = style;
        }

        /**
         * A boundary moves left by delimiterLength only when it lies strictly after index, where a
         * marker of that length is being removed; a boundary at or before index keeps its place.
         */
        public void adjustBeforeDeletingDelimiter(int index, int delimiterLength) {
            if (start > index) {
                start = start - delimiterLength;
            }
            if (end > index) {
                end = end - delimiterLength;
            }
        }
    }

}
