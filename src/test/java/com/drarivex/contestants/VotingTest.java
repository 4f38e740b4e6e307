package com.drarivex.contestants;

import static com.drarivex.contestants.VotingRun.historyTypes;
import static com.drarivex.contestants.VotingRun.idle;
import static com.drarivex.contestants.VotingRun.sTec;
import static com.drarivex.shared.engine.types.VotingHistoryItem.TECVotingItemType.VotingItemTypeReportSent;
import static com.drarivex.shared.engine.types.VotingHistoryItem.TECVotingItemType.VotingItemTypeVotesSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.core.AppTestSupport;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.ContestantsActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.VoteReportActivity;
import com.drarivex.core.ui.activities.VoteSupportActivity;
import com.drarivex.core.ui.adapters.NavigationListAdapter;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.standin.TecStandIn;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Voting through TEC, the voting help and history, the problem report. */
@RunWith(RobolectricTestRunner.class)
public class VotingTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		VotingRun.startStandIns();
	}

	@AfterClass
	public static void stopStandIns() {
		VotingRun.stopStandIns();
	}

	@Test
	public void votingWhileTheVoterIsNotRegisteredShowsTheNotRegisteredPanelAndSendsNoVote() throws Exception {
		ContestantsActivity activity = VotingRun.openContestant(VotingRun.startWithVoting().get(), 0);
		// tapControl also fails the test if the vote tab is clipped or smaller than 48dp on a
		// side, before sending the tap.
		AppTestSupport.tapControl(activity, activity.findViewById(R.id.ic_tab_vote));
		idle();

		activity.findViewById(R.id.button_vote).performClick();
		idle();

		assertEquals(View.GONE, activity.findViewById(R.id.layout_vote_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_message_view).getVisibility());
		assertEquals("Not registered", text(activity.findViewById(R.id.text_heading)));
		assertEquals("This device is not registered to vote.", text(activity.findViewById(R.id.text_subtitle_1)));
		assertTrue(sTec.getMessages("vote").isEmpty());
		assertFalse(historyTypes().contains(VotingItemTypeVotesSent));
	}

	@Test
	public void votingHelpListsTheHistoryRows() throws Exception {
		VoteSupportActivity help = openVotingHelp(VotingRun.startWithVoting().get());

		ListView list = (ListView) help.findViewById(R.id.list_history);
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: TEC's votes left, then the initialisation with this device's id.
		assertTrue(rowText(list, 0).startsWith("Votes left updated to 8 at\n"));
		assertTrue(rowText(list, 1).startsWith("Voting initialisation complete at\n"));
		assertTrue(rowText(list, 1).endsWith("User ID: " + TECController.getInstance().deviceID()));
	}

	@Test
	public void reportFormRefusesAnInvalidEmailAndSendsAValidReportThroughTec() throws Exception {
		VoteSupportActivity help = openVotingHelp(VotingRun.startWithVoting().get());
		help.findViewById(R.id.button_report).performClick();
		VoteReportActivity report = AppTestSupport.follow(help, VoteReportActivity.class).get();
		idle();
		int questionsBefore = sTec.getMessages("question").size();

		type(report, R.id.edittxt_name, "Jo Bloggs");
		type(report, R.id.edittxt_email, "jo.example.com");
		type(report, R.id.edittxt_phone, "07700900123");
		type(report, R.id.edittxt_question, "My vote did not count");
		// submitAndReadAlert closes the alert it reads, so the next submit's alert becomes the
		// latest one.
		assertEquals("That email address does not look right.", submitAndReadAlert(report));
		assertFalse(report.isFinishing());

		type(report, R.id.edittxt_email, "jo@example.com");
		report.findViewById(R.id.button_submit).performClick();
		// The history gains its report-sent row only when TEC's reply arrives over the socket,
		// which is why this waits through waitForTec rather than plain idling.
		VotingRun.waitForTec("the TEC report reply", () -> historyTypes().contains(VotingItemTypeReportSent));

		assertTrue(report.isFinishing());
		List<String> questions = sTec.getMessages("question");
		assertEquals(questionsBefore + 1, questions.size());
		String sent = questions.get(questions.size() - 1);
		// The sent message is the assertion's text, so a failure shows the JSON that went out.
		assertTrue(sent, sent.contains("\"email\":\"jo@example.com\"") && sent.contains("\"question\":\"My vote did not count\""));
	}

	@Test
	public void whileTheTecServerIsDownTheVoteTabWaitsAndTheSdksRetryBringsTheVoterState() throws Exception {
		// Stopped before the app starts, so the SDK's first connection fails and TEC stays
		// initialising.
		VotingRun.sTec.stop();
		final ContestantsActivity activity;
		try {
			// startApp rather than startWithVoting, which would time out waiting for the
			// not-registered status.
			activity = VotingRun.openContestant(VotingRun.startApp().get(), 0);
			activity.findViewById(R.id.ic_tab_vote).performClick();
			idle();
			assertEquals(TECController.TECStatus.StatusInitializing, TECController.getInstance().getTECStatus());
			assertEquals("Loading", text(activity.findViewById(R.id.text_heading)));
			assertEquals("Getting the latest voting information...", text(activity.findViewById(R.id.text_subtitle_1)));
		} finally {
			VotingRun.sTec = TecStandIn.start();
		}
		// The SDK tries again every 8 seconds.
		AppTestSupport.advance(8000);
		VotingRun.waitForTec("the not registered panel", () -> "Not registered".equals(text(activity.findViewById(R.id.text_heading))));
		assertEquals(View.GONE, activity.findViewById(R.id.layout_vote_view).getVisibility());
	}

	@Test
	public void reportFormChecksEachFieldByItsRuleAndSendsNothingUntilAllPass() throws Exception {
		VoteSupportActivity help = openVotingHelp(VotingRun.startWithVoting().get());
		help.findViewById(R.id.button_report).performClick();
		VoteReportActivity report = AppTestSupport.follow(help, VoteReportActivity.class).get();
		idle();
		int questionsBefore = sTec.getMessages("question").size();

		type(report, R.id.edittxt_email, "jo@example.com");
		type(report, R.id.edittxt_phone, "07700900123");
		type(report, R.id.edittxt_question, "My vote did not count");
		// Name is left empty while email, phone and question are valid, so only the all-fields
		// rule can refuse it.
		assertEquals("Please fill in all the fields.", submitAndReadAlert(report));

		type(report, R.id.edittxt_name, "Jo Bloggs");
		type(report, R.id.edittxt_phone, "call me");
		// Name filled and email still valid, so the phone rule alone refuses "call me".
		assertEquals("That phone number does not look right.", submitAndReadAlert(report));

		assertFalse(report.isFinishing());
		// Neither refused submit sent a question to TEC.
		assertEquals(questionsBefore, sTec.getMessages("question").size());
	}

	/** The drawer's voting help row, from MainActivity. */
	private static VoteSupportActivity openVotingHelp(MainActivity main) {
		// Scans every drawer row for the voting help type; position stays -1 when no row matches,
		// which the assertion reports.
		ListView drawer = (ListView) main.findViewById(R.id.option_list);
		int position = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (((NavigationListAdapter.NavbarButtonEntry) drawer.getAdapter().getItem(i)).type == NavigationListAdapter.NavbarButtonType.VOTING_HELP) {
				position = i;
			}
		}
		assertTrue("drawer has a voting help row", position >= 0);
		// clickRow scrolls the row into view first, so it exists as a child when clicked.
		AppTestSupport.clickRow(drawer, position);
		VoteSupportActivity help = AppTestSupport.follow(main, VoteSupportActivity.class).get();
		idle();
		return help;
	}

	/** Presses submit; the message of the alert it shows, which is then closed. */
	private static String submitAndReadAlert(VoteReportActivity report) {
		report.findViewById(R.id.button_submit).performClick();
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if submit showed no alert, or only an older, closed one.
		assertTrue("an alert is shown", alert != null && alert.isShowing());
		String message = shadowOf(alert).getMessage().toString();
		alert.dismiss();
		return message;
	}

	private static String rowText(ListView list, int position) {
		// A null convertView makes the adapter build a new row view, which is not attached to the
		// list.
		return text(list.getAdapter().getView(position, null, list).findViewById(R.id.text_item));
	}

	private static void type(android.app.Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
