/*
 * Presents a four-field report form (name, email, phone, question), labels each field with names
 * from the shared config, and on submit validates the fields in order and sends them as a JSON
 * report. Fields and config names are paired by position: index i of mEditField goes with
 * inappVotingReportFields[i], both for the hint and for the JSON key. The check applied to a field
 * is picked from its hint text, so it follows the config strings rather than which view it is. The
 * first failing field shows an alert and keeps the form open; a full pass sends the report and
 * finishes the activity.
 */
package com.drarivex.core.ui.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.drarivex.core.R;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voting report screen:
 *  - form fields that are validated and sent as a report
 */
public class VoteReportFragment extends Fragment
{
    /**
     * The form's EditTexts in the order name, email, phone, question; rebuilt on each
     * onCreateView, and the order must match the config's field-name list.
     */
    private final ArrayList<EditText> mEditField = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // Clears the host activity's title while this screen is shown.
        getActivity().setTitle("");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records a sponsor-logo tracking event on every resume, not only on first display.
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    @Override
    public void onDestroy()
    {
        // The list holds the current view's fields; it is emptied here to drop references to the
        // destroyed views.
        mEditField.clear();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Tablets hide the next-show banner; other devices refresh it.
        if (Utils.isTablet())
        {
            // No Banner on Tablet!
            AppUtils.hideNextShowBanner(view);
        }
        else
        {
            AppUtils.updateNextShowBanner(view);
        }

        // Cleared first because onCreateView can run again for the same fragment instance, which
        // would otherwise append four more fields from the old view.
        mEditField.clear();
        mEditField.add( ((EditText) view.findViewById(R.id.edittxt_name)) );
        mEditField.add( ((EditText) view.findViewById(R.id.edittxt_email)) );
        mEditField.add( ((EditText) view.findViewById(R.id.edittxt_phone)) );
        mEditField.add( ((EditText) view.findViewById(R.id.edittxt_question)) );

        String [] formfields = SharedConfig.getInstance().getSharedConfigJson().inappVotingReportFields;
        int index =0;
        // Hints are set only if the config names at least one entry per field; extra names are
        // ignored, e.g. five names give hints from the first four.
        if(formfields != null && formfields.length >= mEditField.size()) {
            for (EditText textview: mEditField) {
                textview.setHint(formfields[index]);
                index++;
            }
        }
        // Setup "SUBMIT" button
        RelativeLayout buttonSubmit = (RelativeLayout) view.findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String [] entered_fields = new String[mEditField.size()];
                // Config is read again at click time, so names and error texts reflect the config
                // as it is then.
                String [] formfields = SharedConfig.getInstance().getSharedConfigJson().inappVotingReportFields;
                SharedConfigJson sharedConfig = SharedConfig.getInstance().getSharedConfigJson();
                // With a missing or short name list, nothing is checked or sent and the handler
                // falls through to closing the activity.
                if(formfields != null && formfields.length >= mEditField.size()) {
                    // Sent as the question if no field's hint equals "question".
                    String question = "unknown question";
                    JSONObject report = new JSONObject();
                    boolean checks_passed = true;
                    int index = 0;
                    for (EditText textview: mEditField) {
                        entered_fields[index] = textview.getText().toString();
                        // An empty field fails at once: an email field gets the email error, any
                        // other field the generic one.
                        if(entered_fields[index].length() == 0) {

                            if (textview.getHint().toString().equalsIgnoreCase("email"))
                            {
                                showErrorAlert(sharedConfig.inappVotingFormErrors.email.title, sharedConfig.inappVotingFormErrors.email.message);
                            }
                            else
                            {
                                showErrorAlert(sharedConfig.inappVotingFormErrors.all.title, sharedConfig.inappVotingFormErrors.all.message);
                            }
                            checks_passed = false;
                        } else if (textview.getHint().toString().equalsIgnoreCase("postcode")) {
                            // put text enforce here, and bail out and show error, otherwise continue on any text in the field
                            String pattern = SharedConfig.getInstance().getSharedConfigJson().inappVotingPostcodeRegexp;
                            // String.matches must match the whole input, so a pattern like
                            // [0-9]{5} rejects "12345 " with its trailing space.
                            boolean matches = entered_fields[index].matches(pattern);
                            if(!matches) {
                                checks_passed = false;
                                showErrorAlert(sharedConfig.inappVotingFormErrors.postcode.title, sharedConfig.inappVotingFormErrors.postcode.message);
                            }
                        } else if (textview.getHint().toString().equalsIgnoreCase("email")) {
                            // put text enforce here, and bail out and show error, otherwise continue
                            String pattern = SharedConfig.getInstance().getSharedConfigJson().inappVotingEmailRegexp;
                            boolean matches = entered_fields[index].matches(pattern);
                            if(!matches) {
                                checks_passed = false;
                                showErrorAlert(sharedConfig.inappVotingFormErrors.email.title, sharedConfig.inappVotingFormErrors.email.message);
                            }
                        } else if (textview.getHint().toString().equalsIgnoreCase("phone")) {
                            // put text enforce here, and bail out and show error, otherwise continue
                            boolean matches = PhoneNumberUtils.isGlobalPhoneNumber(entered_fields[index]);

                            if(!matches) {
                                checks_passed = false;
                                showErrorAlert(sharedConfig.inappVotingFormErrors.phone.title, sharedConfig.inappVotingFormErrors.phone.message);
                            }
                        }

                        if(checks_passed == true) {
                            if (textview.getHint().toString().equalsIgnoreCase("question")) {
                                // The question text is also passed to sendReport separately from
                                // the JSON.
                                question = entered_fields[index];
                            }
                            try {
                                report.put(formfields[index], entered_fields[index]);
                            } catch (JSONException e) {
                                // A failed put only prints the stack trace; the loop goes on and
                                // the report is sent without that key.
                                e.printStackTrace();
                            }
                        } else { // get out of edit gathering on first error
                            // Stopping at the first failure means each click shows at most one
                            // alert.
                            break;
                        }

                        index++;
                    }

                    if(checks_passed == true) {
                        TECController.getInstance().sendReport(report, question);
                    } else {
                        // Returning here skips closeActivity, so the user stays on the form to
                        // correct the field.
                        return;
                    }
                }
                // Reached after a successful send or when the config names too few fields.
                closeActivity();
            }
        });

        return view;
    }

    /**
     * Shows a dialog with a plain OK button; show() returns immediately, so callers continue while
     * it is displayed.
     */
    private void showErrorAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Close/finish the current Activity
     */
    private void closeActivity()
    {
        getActivity().finish();
    }

    /**
     * A subclass may return another layout, which must still contain every view id this fragment
     * looks up.
     */
    protected int getLayoutId()
    {
        return R.layout.frag_vote_report;
    }
}
