/*
 * Queues votes for poll choices and sends them to the server on a repeating timer, at most one
 * post per tick. addChoices registers one pending object per choice id and voteOnPoll raises its
 * pending count. Each tick, the timer task either resends the post the EventPostHandler reports as
 * failed, or copies and resets the first object that has pending votes and sends the copy, waiting
 * for the request to finish. Server responses reach the fragment through doServerUpdate. The
 * pending list is shared between callers and the timer thread and is guarded by the instance lock;
 * nothing is sent until startHandler runs.
 */
package com.drarivex.game.playalong;

import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.requests.EventPostHandler;
import com.drarivex.game.engine.requests.EventPostListener;
import com.drarivex.game.engine.requests.EventPostPendingObject;
import com.drarivex.game.engine.requests.EventPostRequest;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.engine.types.EventPollJson;
import com.drarivex.game.engine.types.VoteResponseJson;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class GameVoteHandler implements EventPostListener
{
	private GameFragment mParent;

	public GameVoteHandler(GameFragment gameFragment)
	{
		mParent = gameFragment;
		// mEventPostHandler is set by its field initializer before this constructor body runs, so
		// it is already non-null here.
		mEventPostHandler.setRequestFailsAllowed(mParent.getRequestFailsAllowed());
		mEventPostHandler.setListener(this);
	}

	public synchronized void reset()
	{
		// Votes already copied into an outgoing post by the timer task are not affected.
		mPostPendingObjects.clear();
	}

	public void startHandler()
	{
		startPostTimer(true);
	}

	public void stopHandler()
	{
		stopPostTimer();
	}

	/**
	 * A choice whose id is already queued is skipped, so passing the same poll again keeps its
	 * pending counts; a non-empty prediction URL is used instead of the vote URL, and a null array
	 * does nothing.
	 */
	public synchronized void addChoices(EventPollJson.EventChoiceSet[] choice_set) {
		if (choice_set != null)
		{
			for (EventPollJson.EventChoiceSet choice : choice_set)
			{
				if (!isChoiceAlreadyAdded(choice))
				{
					if (choice.prediction_url != null && choice.prediction_url.length() > 0)
					{
						mPostPendingObjects.add(new EventPostPendingObject(choice.prediction_url, choice.id));;
					}
					else
					{
						mPostPendingObjects.add(new EventPostPendingObject(choice.vote_url, choice.id));
					}
				}
			}
		}
	}

	/**
	 * Adds incrementValue to the vote count of every matching choice across all polls, changing
	 * the event object in place; a null event, data or poll list does nothing.
	 */
	public void incrementChoiceValueAndUpdate(EventJson event, long choiceid, int incrementValue)
	{
		if (event != null && event.data != null && event.data.polls != null)
		{
			for (EventPollJson poll : event.data.polls)
			{
				for (EventPollJson.EventChoiceSet choice : poll.choice_set)
				{
					if (choice.id == choiceid)
					{
						choice.votes += incrementValue;
					}
				}
			}
			//TODO: Notify somehow that data has changed
		}
	}

	/**********************************************************************************************
	* available choice logic
	*********************************************************************************************/

	private final ArrayList<EventPostPendingObject> mPostPendingObjects = new ArrayList<EventPostPendingObject>();
	private Timer mPostTimer;
	private TimerTask mPostTimerTask;

	//Clones mPostPendingObjects and returns the first object that still has pending votes
	private synchronized EventPostPendingObject getNextWaitingObject() {
		// Entries are checked in insertion order, and null is returned when none has pending
		// votes.
		ArrayList<EventPostPendingObject> copyPostPendingObjects = (ArrayList<EventPostPendingObject>)mPostPendingObjects.clone();
		for (EventPostPendingObject vote : copyPostPendingObjects)
		{
			if (vote.getPendingVotes() > 0)
			{
				return vote;
			}
		}
		return null;
	}

	/**
	 * A choice that was never passed to addChoices has no entry, so its vote is ignored.
	 */
	public synchronized void voteOnPoll(EventPollJson.EventChoiceSet choice) {
		for (EventPostPendingObject vote : mPostPendingObjects)
		{
			if (vote.getId() == choice.id)
			{
				vote.incrementPendingVotes();
			}
		}
	}

	private final EventPostHandler mEventPostHandler = new EventPostHandler();
	/**
	 * Each call appends a new entry, even when an entry for the same URL is already queued.
	 */
	public synchronized void voteOnNumericPoll(String vote_url, Integer value) {
		mPostPendingObjects.add(new EventPostPendingObject(vote_url, value));
	}

	/**
	 * This method takes no lock of its own; its only caller, addChoices, already holds the
	 * instance lock.
	 */
	private boolean isChoiceAlreadyAdded(EventPollJson.EventChoiceSet choice) {
		for (EventPostPendingObject alreadyAdded : mPostPendingObjects)
		{
			if (alreadyAdded.getId() == choice.id)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The fields keep the cancelled objects; startHandler always restarts, which replaces them.
	 */
	private synchronized void stopPostTimer()
	{
		if (mPostTimer != null)
		{
			mPostTimer.cancel();
		}
		if (mPostTimerTask != null)
		{
			mPostTimerTask.cancel();
		}
	}

	private synchronized void startPostTimer(boolean force)
	{
		// The configured interval is in seconds and is converted to milliseconds when the task is
		// scheduled.
		startPostTimer(force, GameConfig.getInstance().getGameConfigJson().serverVoteInterval);
	}

	private boolean isUserOAuthed()
	{
		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		// Votes are sent only when the consumer holds both a token and a token secret.
		return consumer != null && consumer.getToken() != null && consumer.getTokenSecret() != null;
	}

	private synchronized void startPostTimer(boolean restart, int interval)
	{
		if (restart)
		{
			stopPostTimer();
		}
		// When restart is false, an existing timer is kept and no second task is scheduled.
		if (mPostTimer == null || restart)
		{
			mPostTimer = new Timer();
			mPostTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// The check runs on every tick, so votes stay queued rather than dropped until
					// the user is authorized.
					if (isUserOAuthed())
					{
						OAuthServerRequestTask<VoteResponseJson> post = new OAuthServerRequestTask<VoteResponseJson>(mEventPostHandler);
						// A previously failed post takes precedence, so retries go out before any
						// new votes.
						EventPostPendingObject sentPost = mEventPostHandler.firstFailedPost();
						if (sentPost == null)
						{
							EventPostPendingObject originalPost = getNextWaitingObject();
							if (originalPost != null)
							{
								// Copying and resetting under the lock means no voteOnPoll call
								// can run between the two steps.
								synchronized (GameVoteHandler.this)
								{
									sentPost = new EventPostPendingObject(originalPost);
									originalPost.reset();
								}
							}
						}
						if (sentPost != null && sentPost.getPendingVotes() > 0)
						{
							EventPostRequest eventRequest = new EventPostRequest(sentPost.getVoteURL(), Http.CacheMode.FORCE_DONT_USE, sentPost, OAuthController.getInstance().Consumer(), new JsonParser<VoteResponseJson>(VoteResponseJson.class), mEventPostHandler);
							post.execute(eventRequest);
							try
							{
								Log.debug(getClass(), "mPostTimerTask PRE-post.get();");
								// The get call blocks the Timer's single thread, so the next tick
								// waits and at most one post is in flight. Interruption and
								// failure are only logged.
								post.get();
								Log.debug(getClass(), "mPostTimerTask POST-post.get();");
							}
							catch (InterruptedException e)
							{
								Log.debug(getClass(), e.toString());
							}
							catch (ExecutionException e)
							{
								Log.debug(getClass(), e.toString());
							}
						}
					}
					else
					{
						Log.debug(getClass(), "Not attempting to send votes, user not oauthed!");
					}
				}
			};
			// The first run starts immediately, then repeats with a fixed delay, for example an
			// interval of 5 gives 5000 ms. The period must be positive, so a configured interval
			// of 0 makes schedule throw.
			mPostTimer.schedule(mPostTimerTask, 0, interval*1000);
		}
	}

	@Override
	public void doServerUpdate(VoteResponseJson jsonObject)
	{
		// A null response or a missing fragment is ignored.
		if (mParent != null && jsonObject != null)
		{
			this.mParent.updateFromPostCall(jsonObject);
		}
	}
}
