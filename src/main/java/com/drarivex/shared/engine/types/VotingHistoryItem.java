/*
 * Records one voting event (its type, vote counts, contestant, user, text, error and creation
 * time) and renders it in three ways. It can become an analytics event, text built from
 * caller-supplied format strings chosen by event type, or fixed English text for display. Callers
 * construct an item, fill the fields that type needs through the setters or the public fields,
 * then call any of the three output methods; none of them change the item. Both text renderers
 * format the stored millisecond timestamp in UTC, and each switches on mType, so fields a type
 * does not use are ignored.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class VotingHistoryItem {
    /**
     * Declaration order matters: getJSON picks its format string by ordinal, so inserting or
     * reordering constants changes which entry of the caller's array each type uses.
     */
    public enum TECVotingItemType {
        VotingItemTypeVotesSent,
        VotingItemTypeVotesConfirmed,
        VotingItemTypeVotesFailed,
        VotingItemTypeInitialisationOk,
        VotingItemTypeInitialisationFailed,
        VotingItemTypeReportSent,
        VotingItemTypeReportSentFailed,
        VotingItemTypeLoginFailed,
        VotingItemTypeLoginOK,
        VotingItemTypeVotesUpdated,
        VotingItemTypeVotesTimeout,
        VotingItemTypeUnknown};

    /**
     * Prefix of every analytics event name sent by logItemToFlurry, giving names such as "Voting:
     * Votes sent".
     */
    static public String VOTING_LOGGING_EVENT_NAME = "Voting: ";

    /**
     * Starts every item as Unknown with zero counts and empty strings, so the renderers see no
     * null field unless a setter stores one. The timestamp is taken here, so an item dates from
     * its construction.
     */
    public VotingHistoryItem()
    {
        mID = 0;
        mType = TECVotingItemType.VotingItemTypeUnknown;
        mContestant = "";
        mUser = "";
        mError = "";
        mText = "";
        mVotes = 0;
        mVotesLeft = 0;
        mDatetime = DateTime.now().getMillis();
    }

    public void setID(Integer idIn)
    {
        mID = idIn;
    }

    public void setType(TECVotingItemType typeIn)
    {
        mType = typeIn;
    }

    public void setVotes(int votesIn)
    {
        mVotes = votesIn;
    }

    public void setVotesLeft(int votesIn)
    {
        mVotesLeft = votesIn;
    }

    public void setContestant(String contestant_in) {
        mContestant = contestant_in;
    }

    public void setUser(String user_in) {
        mUser = user_in;
    }

    public void setText(String text_in) { mText = text_in; }

    public void setError(String error_in)
    {
        mError = error_in;
    }

    /**
     * Sends one analytics event per item, named from VOTING_LOGGING_EVENT_NAME plus a fixed
     * phrase, with parameters only for the fields that type carries. VotesUpdated and Unknown fall
     * to default and log nothing.
     */
    public void logItemToFlurry() {
        switch (mType) {
            case VotingItemTypeVotesSent: {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                params.put("Contestant", mContestant);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes sent", params);
            }
            break;
            case VotingItemTypeVotesConfirmed: {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                params.put("Contestant", mContestant);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes confirmed", params);
            }
            break;
            case VotingItemTypeVotesFailed: {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("Error", mError);
                params.put("Contestant", mContestant);
                // Failed votes carry three parameters (Error, Contestant, Votes), the most of any
                // event here.
                params.put("Votes", mVotes.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes failed", params);
            }
            break;
            case VotingItemTypeInitialisationOk: {
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Initialised TEC");
            }
            break;
            case VotingItemTypeInitialisationFailed: {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Initialised TEC failed", params);
            }
            break;
            case VotingItemTypeReportSent: {
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Report sent");
            }
            break;
            case VotingItemTypeReportSentFailed: {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Report failed", params);
            }
            break;
            case VotingItemTypeLoginFailed: {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("Error", mError);
                // Login failures are logged under the phrase "Registration failed", matching the
                // "Vote registration" wording of getReadableText.
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Registration failed", params);
            }
            break;
            case VotingItemTypeLoginOK: {
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Registered with TEC");
            }
            break;
            case VotingItemTypeVotesTimeout: {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes timed out", params);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns "" when the array is null or shorter than the ordinal of VotesUpdated (9), so a
     * usable array needs at least nine entries. Each type then formats
     * deformatArray[mType.ordinal()] with that type's fields, always passing the UTC date first.
     */
    public String getJSON(String[] deformatArray) {
        String text = "";
        if (deformatArray == null || deformatArray.length < TECVotingItemType.VotingItemTypeVotesUpdated.ordinal())
            return text;

        // Covert the requested timestamp into date
        String inappVotingLogDatefmt = SharedConfig.getInstance().getSharedConfigJson().inappVotingLogDatefmt;
        // The date pattern comes from shared config; an invalid pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException.
        DateFormat dateFormat = new SimpleDateFormat(inappVotingLogDatefmt);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatted_datetime = dateFormat.format(new Date(mDatetime));

        String format = "";
        // Out-of-range types keep the empty format and yield "". For example, an array of exactly
        // nine entries passes the length check but has no slot for VotesUpdated (ordinal 9), which
        // then returns "".
        if (mType.ordinal() < deformatArray.length) format = deformatArray[mType.ordinal()];

        switch (mType)
        {
            case VotingItemTypeVotesSent:
            case VotingItemTypeVotesConfirmed:
                // Arguments go in the order date, vote count, contestant, so the caller's format
                // must place its specifiers to match.
                text = String.format(format, formatted_datetime, mVotes, mContestant);
                break;
            case VotingItemTypeVotesFailed:
                text = String.format(format, formatted_datetime, mVotes, mContestant, mError);
                break;
            case VotingItemTypeInitialisationOk:
                text = String.format(format, formatted_datetime, mUser);
                break;
            case VotingItemTypeInitialisationFailed:
                // An empty error is replaced with "unknown" so the placeholder is never blank;
                // ReportSentFailed and LoginFailed follow the same rule.
                if (!mError.isEmpty())
                {
                    text = String.format(format, formatted_datetime, mError);
                }
                else
                {
                    text = String.format(format, formatted_datetime, "unknown");
                }
                break;
            case VotingItemTypeReportSent:
                text = String.format(format, formatted_datetime);
                break;
            case VotingItemTypeReportSentFailed:
                if (!mError.isEmpty())
                {
                    text = String.format(format, formatted_datetime, mError);
                }
                else
                {
                    text = String.format(format, formatted_datetime, "unknown");
                }
                break;
            case VotingItemTypeLoginFailed:
                if (!mError.isEmpty())
                {
                    text = String.format(format, formatted_datetime, mError);
                }
                else
                {
                    text = String.format(format, formatted_datetime, "unknown");
                }
                break;
            case VotingItemTypeLoginOK:
                text = String.format(format, formatted_datetime);
                break;
            case VotingItemTypeVotesUpdated:
                text = String.format(format, formatted_datetime, mVotesLeft);
                break;
            // VotesTimeout and Unknown have no case here, so they return "" whatever the array
            // holds.
            default:
                break;
        }
        return text;
    }

    /**
     * Builds fixed English multi-line text for display, independent of caller formats; the date
     * always uses the date_format_backup pattern in UTC.
     */
    public String getReadableText() {
        String text = "";

        // Covert the requested timestamp into date
        String date_format_backup = "dd MMM yyyy HH:mm:ss";
        String inappVotingLogDatefmt = SharedConfig.getInstance().getSharedConfigJson().inappVotingLogDatefmt;
        DateFormat dateFormat = new SimpleDateFormat(date_format_backup);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatted_datetime = dateFormat.format(new Date(mDatetime));

        switch (mType)
        {
            case VotingItemTypeVotesSent:
            case VotingItemTypeVotesConfirmed:
            case VotingItemTypeVotesFailed:
            case VotingItemTypeVotesTimeout:
                String prefix = "";
                // The four vote types share one sentence shape. Sent and confirmed append the time
                // after the status word, while timeout and failed put the time inside the prefix
                // and clear formatted_datetime so it is not printed twice.
                if (mType == TECVotingItemType.VotingItemTypeVotesSent)
                {
                    prefix = "sent";
                }
                else if (mType == TECVotingItemType.VotingItemTypeVotesConfirmed)
                {
                    prefix = "confirmed";
                }
                else if (mType == TECVotingItemType.VotingItemTypeVotesTimeout)
                {
                    prefix = String.format("Vote timed out at \n%s" , formatted_datetime);
                    formatted_datetime = "";
                }
                else
                {
                    prefix = String.format("attempted at \n%s with error\n'%s'" , formatted_datetime, mError);
                    formatted_datetime = "";
                }

                // For a timeout, formatted_datetime was just cleared, so the text is the prefix
                // alone, "Vote timed out at", a newline and the time; vote count and contestant
                // are not shown.
                if (mType == TECVotingItemType.VotingItemTypeVotesTimeout) {
                    if (!formatted_datetime.isEmpty()) {
                        text = String.format("%s at\n%s", prefix, formatted_datetime);
                    } else {
                        text = String.format("%s", prefix);
                    }
                } else {
                    // Exactly one vote reads "One vote"; any other count, including 0, is printed
                    // as digits, so 3 gives "3 votes".
                    if (mVotes.intValue() == 1) {
                        text = "One vote";
                    } else {
                        text = String.format("%s votes", mVotes);
                    }

                    if (!formatted_datetime.isEmpty()) {
                        // With 3 confirmed votes for contestant A this gives "3 votes for A
                        // confirmed at", a newline, then the time.
                        text += String.format(" for %s %s at\n%s", mContestant, prefix, formatted_datetime);
                    } else {
                        // Reached only for failed votes. The prefix already holds the time and
                        // the error text.
                        text += String.format(" for %s %s", mContestant, prefix);
                    }
                }
                break;
            case VotingItemTypeInitialisationOk:
                text = String.format("Voting initialisation complete at\n%s\nUser ID: %s", formatted_datetime, mUser);
                break;
            case VotingItemTypeInitialisationFailed:
                // Unlike getJSON, an empty error is printed as is here, not replaced by "unknown".
                text = String.format("Voting initialisation at\n%s returned\n%s\nUser ID: %s", formatted_datetime, mError, mUser);
                break;
            case VotingItemTypeReportSent:
                // This is the only case that shows mText, the content stored by setText.
                text = String.format("Voting report problem sent at\n%s\n%s", formatted_datetime, mText);
                break;
            case VotingItemTypeReportSentFailed:
                text = String.format("Voting report problem failed at\n%s with error\n%s", formatted_datetime, mError);
                break;
            case VotingItemTypeLoginFailed:
                text = String.format("Vote registration failed at\n%s with error\n%s", formatted_datetime, mError);
                break;
            case VotingItemTypeLoginOK:
                text = String.format("Vote registration OK at\n%s", formatted_datetime);
                break;
            case VotingItemTypeVotesUpdated:
                // Uses mVotesLeft, not mVotes, so the count shown is whatever setVotesLeft stored.
                text = String.format("Votes left updated to %s at\n%s", mVotesLeft, formatted_datetime);
                break;
            default:
                break;
        }

        return text;
    }

    /**
     * mDatetime has no setter; assigning the public field directly is the only way to change an
     * item's time after construction.
     */
    public Integer mID;
    public TECVotingItemType mType;
    /**
     * Milliseconds since the epoch; both renderers turn it into a Date and format it in UTC.
     */
    public Long mDatetime;
    public Integer mVotes;
    public Integer mVotesLeft;
    public String mContestant;
    public String mUser;
    public String mText;
    public String mError;
}
