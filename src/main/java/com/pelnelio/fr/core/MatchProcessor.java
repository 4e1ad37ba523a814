/*
 * Drives live-face recognition on a dedicated handler thread: detection, feature, card and
 * fingerprint messages arrive at handleMessage, which compares the live face feature with a card's
 * photo feature, with stored person features, or across person groups, depending on the match
 * mode. Timeout messages posted back to the same handler bound each stage, and their handlers
 * decide whether to ask for a card, fall back to a fingerprint, or report the best score seen.
 * Fingerprint reads run on a second thread and post their results back to the match thread. The
 * match state, the current card status and the held live feature are shared by every step, and
 * observers hear of each state change.
 */
package com.pelnelio.fr.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.pelnelio.device.DeviceManager;
import com.pelnelio.device.input.MatchResult;
import com.pelnelio.fr.FaceFeatureRef;
import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceNotConnectedException;
import com.pelnelio.fr.FaceRecognizerManager;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.FaceRobotManager;
import com.pelnelio.fr.GroupMatchResult;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.PersonManager;
import com.pelnelio.fr.allocator.FaceFeatureAllocator;
import com.pelnelio.fr.callback.MatchCallback;
import com.pelnelio.fr.callback.NullMatchCallback;
import com.pelnelio.fr.pass.Passable;
import com.pelnelio.fr.queue.DoubleFaceQueue;
import com.pelnelio.settingsmanager.SettingsManager;
import com.pelnelio.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements Handler.Callback so every step runs on the "MatchProcessor" looper thread, one
 * message at a time; the only other thread that reads its fields is the fingerprint thread, which
 * reads mMatchState, mCardProcessor and mMatchHandler.
 */
public class MatchProcessor implements Handler.Callback, MatchObservable {
	private static final String LOG_TAG = "MatchProcessor";
	
	/**
	 * ONE_ONE compares the live face with the features of the presented card, ONE_N searches
	 * person groups, and MIXED picks one of the two for each feature through doMixedMatch.
	 */
	public enum MatchMode {
		ONE_ONE,
		ONE_N,
		MIXED
	};
	
	/**
	 * FACE_AND_FINGERPRINT asks for a fingerprint after a successful face match;
	 * FACE_OR_FINGERPRINT asks for one after a face match that failed before the window closed.
	 * Either way the card needs a photo feature and a fingerprint, and fingerprints must be
	 * enabled.
	 */
	public enum VerificationMode {
		FACE_AND_FINGERPRINT,
		FACE_OR_FINGERPRINT
	};
	
	private final Context mContext;
	private final FaceRecognizerManager mRecognizer;
	private final PersonManager mPersonManager;
	private final FaceResourceManager mResourceManager;
	private final FaceRobotManager mRobotManager;
	/**
	 * Set through setCardProcessor after construction; resetCurrentCardInfo and the fingerprint
	 * thread dereference it, so it must be set before any card is handled.
	 */
	private CardProcessor mCardProcessor;

	private final HandlerThread mMatchThread;
	private final Handler mMatchHandler;
	/**
	 * Volatile because setMatchCallback may run on another thread; it is never null, since
	 * setMatchCallback swaps null for a NullMatchCallback.
	 */
	private volatile MatchCallback mMatchCallback;
	
	/**
	 * The blocking fingerprint read and the pacing sleep run here, so the match thread keeps
	 * handling timeouts while a read is in progress.
	 */
	private final HandlerThread mFingerprintThread;
	private final Handler mFingerprintHandler;
	
	/**
	 * The only message code the fingerprint handler acts on.
	 */
	final static int FINGERPRINT_START_MATCH_MSG = 0;
	
	/**
	 * When true, doOneNMatch searches the admin set instead of the callback's group order; it is
	 * changed only by MATCH_SET_ADMIN_MATCH_MSG, which first resets the match.
	 */
	private boolean mMatchForAdmin = false;
	
	/**
	 * Written only on the match thread through setMatchState, which also notifies observers; the
	 * fingerprint thread reads it to abandon reads once verification has ended.
	 */
	private MatchState mMatchState = MatchState.FEATURE_EXTRACTING;
	
	private List<MatchObserver> mObservers = new ArrayList<MatchObserver>();

	/**
	 * Best score, its uuid and its feature token within the current try-match window;
	 * setTryMatchFaceTimeout clears all three and onTryMatchTimeout reports them.
	 */
	private float mMaxScore;
	private String mUuidOfMaxScore;
	private int mTokenOfMaxScore;
	
	/**
	 * elapsedRealtime at which the last match or fingerprint step completed; frames stamped at or
	 * before it are ignored unless fast mode is on.
	 */
	private long mLastMatchCompleteTimestamp = 0;
	
	/**
	 * Per-window counters plus the didMatch and isAdminMatch flags; replaced by a new object
	 * whenever a try-match window starts.
	 */
	private FaceMatchCycleInfo mFaceMatchCycleInfo = new FaceMatchCycleInfo();
	
	/**
	 * Set once the match thread has been stopped, either by quit() or after a
	 * FaceIllegalStateException.
	 */
	private volatile boolean mQuit = false;
	
	/**
	 * The last stage reached in the current window, passed to onTryMatchTimeout to say where the
	 * match stopped.
	 */
	public enum MatchStep {
		INIT,
		DETECT_FACE,
		DETECT_ALIVE,
		EXTRACT_LANDMARK,
		EXTRACT_FEATURE,
		CHECK_QUALITY,
		CHECK_FACE_AND_FINGERPRINT,
		CHECK_FACE_OR_FINGERPRINT,
		MATCH_NO_FACE
	}

	private MatchMode mMatchMode = MatchMode.ONE_ONE;
	
	/**
	 * All timeouts are in milliseconds and are passed straight to sendMessageDelayed.
	 */
	static final int FACE_TRY_MATCH_TIMEOUT = 2500;
	static final int FACE_TRY_DETECT_TIMEOUT = 2500;
	static final int FINGERPRINT_TRY_VERIFY_TIMEOUT = 8000;
	/**
	 * Five fingerprint attempts in all: the count starts at 0, each failure adds one, and
	 * startFingerprintMatchAttempt stops once it reaches 5.
	 */
	static final int MAX_FINGERPRINT_TRY_TIMES = 5;
	private int mCurrentFingerprintTryCount = 0;
	
	/**
	 * light feature queue handed over by the feature extraction messages
	 */
	private DoubleFaceQueue<FaceFeatureRef, FaceFeatureAllocator> mLightFeatureQueue;
	/**
	 * msg.arg1 of the latest LIGHT_FEATURE_SUCCESS_MSG; it tags contexts and the best-score token.
	 */
	private int mCurrentLightFeatureToken;
	/**
	 * True while a live feature buffer is held in mLightFeatureQueue, waiting for card data; it is
	 * cleared either by matching it or through dropLightFeatureIfAvailable, so the buffer goes
	 * back to the queue.
	 */
	private boolean mLightFeatureAvailable;

	/**
	 * Always returns true, so the Handler does not dispatch the message any further; a
	 * FaceIllegalStateException from any step stops the match thread instead of propagating.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		Log.d(LOG_TAG, "Start to handle " + msg);

		// Counting comes before the switch, so messages that the switch ignores (landmark,
		// check-face and success messages) are still tallied for the current window.
		incrementCounter(msg);
		try {
			switch (msg.what) {
				case MessageCode.LIGHT_DETECT_FAILURE_MSG:
				case MessageCode.NIR_DETECT_FAILURE_MSG: {
					DetectParcel det = (DetectParcel) msg.obj;
					
					// Frames captured before the last completed match are dropped, so a finished
					// match is not followed by a stale one.
					if (ignoreFeaturePreextraction(det.timestamp)) {
						return true;
					}
					mCurrentMatchStep = MatchStep.DETECT_FACE;
					
					// a match timeout is already pending
					if (mMatchHandler.hasMessages(MessageCode.MATCH_TRY_MATCH_TIMEOUT_MSG)) {
						break;
					}
					
					// Armed only when none is pending, so repeated failures don't push the
					// deadline back; failures every 100 ms still time out 2500 ms after the first
					// one.
					if (!mMatchHandler.hasMessages(MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG)) {
						setTryDetectFaceTimeout();
					}
					break;
				}
				
				case MessageCode.LIGHT_DETECT_SUCCESS_MSG:
				case MessageCode.NIR_DETECT_SUCCESS_MSG: {
				
					DetectParcel det = (DetectParcel) msg.obj;
					
					if (ignoreFeaturePreextraction(det.timestamp)) {
						return true;
					}
					
					// A detected face is ignored while a fingerprint is being verified, so it
					// cannot open a new face window.
					if(mMatchState==MatchState.FINGERPRINT_VERIFYING){
						return true;	
					}
					
					mCurrentMatchStep = MatchStep.DETECT_FACE;
					
					// A found face cancels the no-face timeout, which would otherwise end the
					// window 2500 ms after the first missed frame.
					if(mMatchHandler.hasMessages(MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG)){
						removeTryDetectFaceTimeout();	
					}
					
					// Token -1 and score 0 are used because nothing has been matched yet at
					// detection time.
					MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, -1, 
							mCurrentCardStatus, 0, null, mMatchMode);
					mMatchCallback.onTryDetectFaceSucceeded(matchContext);
					// Only the first detection opens a window, so a face that stays in view keeps
					// a single 2500 ms match window rather than extending it with each frame.
					if(!mMatchHandler.hasMessages(MessageCode.MATCH_TRY_MATCH_TIMEOUT_MSG)){
						setTryMatchFaceTimeout();
					}
					
					break;
				}
				
				case MessageCode.LIGHT_ALIVE_FAILURE_MSG:
				case MessageCode.NIR_ALIVE_FAILURE_MSG:
					// These failure cases only record the stage; no timer or callback changes
					// here.
					mCurrentMatchStep = MatchStep.DETECT_ALIVE;
					break;
					
				case MessageCode.LIGHT_QUALITY_FAILURE_MSG:
					mCurrentMatchStep = MatchStep.CHECK_QUALITY;
					break;
					
				// feature extraction failed
				case MessageCode.LIGHT_FEATURE_FAILURE_MSG:
					Log.d(LOG_TAG, "Failed to extract feature");
					mCurrentMatchStep = MatchStep.EXTRACT_FEATURE;
					// The queue reference is refreshed from each parcel, so mLightFeatureQueue
					// always names the extractor's current queue.
					FeatureParcel fp = (FeatureParcel) msg.obj;
					mLightFeatureQueue = fp.featureQueue;
					// A failed extraction still occupies a buffer, so it is dropped to keep the
					// queue from filling.
					mLightFeatureQueue.dropBuffer();
					break;
				
				// feature extracted
				case MessageCode.LIGHT_FEATURE_SUCCESS_MSG: {
					Log.d(LOG_TAG, "Extracted feature successfully");
					FeatureParcel featureParcel = (FeatureParcel) msg.obj;
					
					mLightFeatureQueue = featureParcel.featureQueue;
					// Features arriving during fingerprint verification, or from stale frames, are
					// dropped at once rather than held.
					if (mMatchState == MatchState.FINGERPRINT_VERIFYING ||
							ignoreFeaturePreextraction(featureParcel.imageTimestamp)) {
						mLightFeatureQueue.dropBuffer();
						break;
					}
					mCurrentMatchStep = MatchStep.EXTRACT_FEATURE;
					mCurrentLightFeatureToken = msg.arg1;
					// The feature is held when matching can't run yet: ONE_ONE with no stored
					// person features and no card photo feature (for example no card presented),
					// or MIXED with a photo card whose photo feature is still being extracted.
					if ((mMatchMode == MatchMode.ONE_ONE &&
								!mCurrentCardStatus.hasFeatureFromDb() && 
								!mCurrentCardStatus.hasCardPhotoFeature())
							|| (mMatchMode == MatchMode.MIXED &&
								mCurrentCardStatus.hasFacePhoto() &&
								!mCurrentCardStatus.hasCardPhotoFeature())) {
						mLightFeatureAvailable = true;
						// With no card at all, the window is started so that onTryMatchTimeout can
						// then ask for a card through onNeedCard.
						if (!mCurrentCardStatus.hasCardInfo()) {
							setTryMatchFaceTimeout();
						}
						break;
					}
					doMatch();
					break;
				}
				
				// card photo feature extraction failed
				case MessageCode.PICTURE_FEATURE_FAILURE_MSG: {
					// Only photo cards waited for this feature; for them the held live feature is
					// dropped and the card is rejected and cleared.
					if (mCurrentCardStatus.hasFacePhoto()) {
						dropLightFeatureIfAvailable();
						mMatchCallback.onCheckCardFailed(new CardStatus(mCurrentCardStatus), CardErrorCode.CARD_FEATURE_EXTRACT_FAILED);
						resetCurrentCardInfo();
					}
					break;
				}
				// card photo feature ready
				case MessageCode.PICTURE_FEATURE_SUCCESS_MSG:  {
					Log.d(LOG_TAG, "DEBUG_CARD: feature received");
					
					// A card photo counts as activity, so the no-face timeout is cancelled.
					if(mMatchHandler.hasMessages(MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG)){
						removeTryDetectFaceTimeout();
					}
					
					CardParcel cardParcel = (CardParcel) msg.obj;
					// The card was cleared while its photo was being processed, for example by a
					// timeout, so the photo feature and any held live feature are discarded.
					if (!mCurrentCardStatus.hasCardInfo()) {
						cardParcel.featureQueue.dropBuffer();
						dropLightFeatureIfAvailable();
						resetCurrentCardInfo();
						break;
					}
					// The status is rebuilt from the parcel, so card info, photo feature and token
					// all belong to the same card; acquireBuffer takes the photo feature out of
					// the card feature queue.
					mCurrentCardStatus.reset();
					mCurrentCardStatus.setCardInfo(cardParcel.card);
					mCurrentCardStatus.setCardPhotoFeature(cardParcel.featureQueue.acquireBuffer());
					mCurrentCardStatus.getCardInfo().setToken(msg.arg1);
					
					// Card photos play no part in ONE_N matching, so the buffer is dropped and the
					// card is released.
					if (mMatchMode != MatchMode.ONE_N) {
						// The callback can refuse the card; the card is then cleared and a fresh
						// window is opened for the next face.
						boolean ready = mMatchCallback.onWillDoMatchWithCard(mCurrentCardStatus.getCardInfo());
						if (!ready) {
							dropLightFeatureIfAvailable();
							resetCurrentCardInfo();
							setTryMatchFaceTimeout();
							break;
						}
						// A live feature already waiting is matched at once; otherwise the face
						// gets 3000 ms to show up.
						if (mLightFeatureAvailable) {	
							doOneOneMatch();
							mLightFeatureAvailable = false;
						} else {
							setTryMatchFaceTimeout(3000);
						}
					} else {
						cardParcel.featureQueue.dropBuffer();
						resetCurrentCardInfo();
					}
					break;
				}
				// card info ready
				case MessageCode.CARD_INFO_READY_MSG: {
					Log.d(LOG_TAG, "DEBUG_CARD: card info msg received");
					onCardInfoReady(msg);
					break;
				}
				
				case MessageCode.CARD_DETECTED_MSG: {
					// Reports the card sighting alone, before any card data is read, so the
					// context carries no token or score.
					MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, -1, mCurrentCardStatus, 
							0, null, mMatchMode);
					mMatchCallback.onDetectCardSucceeded(matchContext, false);
					break;
				}
				
				// card detect failed
				case MessageCode.CARD_INVALID_MSG: {
					// Card read errors are not reported in ONE_N mode, which does not use cards.
					if(mMatchMode==MatchMode.ONE_N){
						break;
					}
					
					mMatchCallback.onCheckCardFailed(new CardStatus(), CardErrorCode.CARD_ERROR_DETECTED);
					break;
				}
				
				// try match timeout
				case MessageCode.MATCH_TRY_MATCH_TIMEOUT_MSG: {
					if (mMatchState == MatchState.FINGERPRINT_VERIFYING) {
						// found face, then start verify fingerprint, no need to handle timeout
						break;
					}
					
					onTryMatchTimeout();
					
					break;
				}
				
				// try detect timeout
				case MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG:{
					// Reported only when no card is waiting and no fingerprint is being verified;
					// the pending match window is also cancelled, so no second timeout follows.
					if (mMatchState != MatchState.FINGERPRINT_VERIFYING && !mCurrentCardStatus.hasCardInfo()) {
						removeTryMatchFaceTimeout();
						mMatchCallback.onTryDetectFaceTimeout();
					}
					break;
					
				}
				
				// try verify fingerprint timeout
				case MessageCode.MATCH_TRY_VERIFY_FINGERPRINT_TIMEOUT_MSG: {
					onTryVerifyFingerprintTimeout();
					
					break;
				}
				
				// fingerprint match complete
				case MessageCode.MATCH_FINGERPRINT_MATCH_RESULT_MSG: {
					// A result that arrives after verification ended (timeout, mode change) is
					// ignored.
					if (mMatchState != MatchState.FINGERPRINT_VERIFYING) {
						break;
					}
					MatchResult matchResult = (MatchResult) msg.obj;
					doVerifyFingerprint(matchResult);
					
					break;
				}
				
				// switch match mode
				case MessageCode.MATCH_SWITCH_MATCH_MODE_MSG : {
					MatchMode nextMode = (MatchMode) msg.obj;
					// The callback hears of every request, even one that keeps the current mode,
					// but state is reset only on a real change.
					mMatchCallback.onMatchModeChanged(mMatchMode, nextMode);
					if (nextMode != mMatchMode) {
						resetMatch();
						mMatchMode = nextMode;
					}
					
					break;
				}
				// match for admin
				case MessageCode.MATCH_SET_ADMIN_MATCH_MSG: {
					boolean nextValue = (Boolean) msg.obj;
					// Toggling between admin and group search resets the card, fingerprint and
					// held feature, so no half-finished match carries over.
					if (mMatchForAdmin != nextValue) {
						resetMatch();
						mMatchForAdmin = nextValue;
					}
					break;
				}
				
				default: {
					Log.i(LOG_TAG, "Got message: " + msg);
					break;
				}
			}
		} catch (FaceIllegalStateException e) {
			// The match thread is stopped only on the first failure; quited() then returns true.
			if (!mQuit) {
				mQuit = true;
				mMatchThread.quit();
			}
		}
		
		return true;
	}
	
	/**
	 * Tallies success and failure for each stage in the current window's FaceMatchCycleInfo;
	 * nothing is counted during fingerprint verification, so counts reflect face attempts only.
	 */
	private void incrementCounter(Message msg) {
		if (mMatchState == MatchState.FINGERPRINT_VERIFYING) {
			return;
		}
		switch(msg.what) {
		case MessageCode.LIGHT_LANDMARK_FAILURE_MSG: {
			mFaceMatchCycleInfo.lightLandmarkFailureCount++;
			break;
		}
		case MessageCode.LIGHT_LANDMARK_SUCCESS_MSG: {
			mFaceMatchCycleInfo.lightLandmarkSuccessCount++;
			break;
		}
		case MessageCode.LIGHT_ALIVE_FAILURE_MSG: {
			mFaceMatchCycleInfo.lightAliveFailureCount++;
			break;
		}
		case MessageCode.LIGHT_ALIVE_SUCCESS_MSG: {
			mFaceMatchCycleInfo.lightAliveSuccessCount++;
			break;
		}
		case MessageCode.LIGHT_QUALITY_FAILURE_MSG: {
			mFaceMatchCycleInfo.lightQualityFailureCount++;
			break;
		}
		case MessageCode.LIGHT_QUALITY_SUCCESS_MSG: {
			mFaceMatchCycleInfo.lightQualitySuccessCount++;
			break;
		}
		case MessageCode.NIR_ALIVE_FAILURE_MSG: {
			mFaceMatchCycleInfo.nirAliveFailureCount++;
			break;
		}
		case MessageCode.NIR_ALIVE_SUCCESS_MSG: {
			mFaceMatchCycleInfo.nirAliveSuccessCount++;
			break;
		}
		case MessageCode.LIGHT_CHECK_FACE_FAILURE_MSG: {
			mFaceMatchCycleInfo.lightCheckFaceFailureCount++;
			break;
		}
		case MessageCode.LIGHT_CHECK_FACE_SUCCESS_MSG: {
			mFaceMatchCycleInfo.lightCheckFaceSuccessCount++;
			break;
		}
		case MessageCode.NIR_CHECK_FACE_FAILURE_MSG: {
			mFaceMatchCycleInfo.nirCheckFaceFailureCount++;
			break;
		}
		case MessageCode.NIR_CHECK_FACE_SUCCESS_MSG: {
			mFaceMatchCycleInfo.nirCheckFaceSuccessCount++;
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Returns true for frames taken at or before the last completed match; with
	 * "bbox.core.fr.match.fast" set, nothing is ignored. Example: last completion at 5000 gives
	 * frame 4990 ignored and frame 5010 processed.
	 */
	private boolean ignoreFeaturePreextraction(long timestamp) {
		boolean fastMode = SettingsManager.getInstance().getBoolean("bbox.core.fr.match.fast", false);
		if (fastMode) {
			return false;
		}
		Log.d(LOG_TAG, "ignoreFeaturePreextraction: last timestamp = " + 
				mLastMatchCompleteTimestamp + ", current timestamp = " + timestamp);
		return timestamp <= mLastMatchCompleteTimestamp;
	}
	
	/**
	 * Used on mode and admin changes: releases the card, ends any fingerprint verification and
	 * frees a held live feature.
	 */
	private void resetMatch() throws FaceIllegalStateException {
		Log.w(LOG_TAG, "resetMatch: has card info = " + mCurrentCardStatus.hasCardInfo() + ", match state = " + mMatchState);
		if (mCurrentCardStatus.hasCardInfo()) {
			resetCurrentCardInfo();
		}
		
		if (mMatchState == MatchState.FINGERPRINT_VERIFYING) {
			resetVerifyFingerprint();
		}
		dropLightFeatureIfAvailable();
	}
	
	/**
	 * Guarded by the flag, so a buffer is dropped at most once per held feature.
	 */
	private void dropLightFeatureIfAvailable() throws FaceIllegalStateException {
		if (mLightFeatureAvailable) {
			mLightFeatureQueue.dropBuffer();
			mLightFeatureAvailable = false;
		}
	}
	
	/**
	 * Handles a card read without its photo feature: photo cards wait for
	 * PICTURE_FEATURE_SUCCESS_MSG, while other cards look up stored persons and match at once if a
	 * live feature is held.
	 */
	private void onCardInfoReady(Message msg) throws FaceIllegalStateException {
		// remove detect face timeout
		if (mMatchHandler.hasMessages(MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG)) {
			removeTryDetectFaceTimeout();
		}
		
		mCurrentCardStatus.reset();
		mCurrentCardStatus.setCardInfo((Passable) msg.obj);
		
		MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, -1, mCurrentCardStatus, 
				0, null, mMatchMode);
		mMatchCallback.onDetectCardSucceeded(matchContext, true);
		// ONE_N only announces the card and then releases it for the next one.
		if (mMatchMode == MatchMode.ONE_N) {
			resetCurrentCardInfo();
			return;
		}
		
		// The photo's feature arrives later in PICTURE_FEATURE_SUCCESS_MSG; the window keeps the
		// card alive until then.
		if (mCurrentCardStatus.hasFacePhoto()) {
			setTryMatchFaceTimeout();
			return;
		}
		boolean ready = mMatchCallback.onWillDoMatchWithCard(mCurrentCardStatus.getCardInfo());
		if (!ready) {
			dropLightFeatureIfAvailable();
			resetCurrentCardInfo();
			setTryMatchFaceTimeout();
			return;
		}
		/* get persons with features by card info */
		List<Person> personList = getPersonListByCard(mCurrentCardStatus.getCardInfo());
		if (personList == null || personList.isEmpty()) {
			mMatchCallback.onCheckCardFailed(matchContext.getCardStatus(), CardErrorCode.CARD_NO_MATCHING_FEATURE_FOUND);
			dropLightFeatureIfAvailable();
			resetCurrentCardInfo();
			return;
		} else {
			boolean hasFeature = false;
			// At least one person must have a light feature; persons without one are later skipped
			// by tryGetPersonFeature.
			for (Person person : personList) {
				if (person.getLightFeature() != null) {
					hasFeature = true;
				}
			}
			
			if (hasFeature) {
				mCurrentCardStatus.setPersonList(personList);
			} else {
				mMatchCallback.onCheckCardFailed(matchContext.getCardStatus(), CardErrorCode.CARD_NO_MATCHING_FEATURE_FOUND);
				dropLightFeatureIfAvailable();
				resetCurrentCardInfo();
				return;
			}
		}
		// Only ONE_ONE consumes the held feature here; otherwise the next extracted feature,
		// arriving within the window, is matched through doMatch.
		if (mMatchMode == MatchMode.ONE_ONE && mLightFeatureAvailable) {
			doOneOneMatch();
			mLightFeatureAvailable = false;
		} else {
			setTryMatchFaceTimeout();
		}
	}

	private List<Person> getPersonListByCard(Passable card) {
		return mPersonManager.getPersonListByPassType(card.getType(), card.getId());
	}

	public boolean quited() {
		return mQuit;
	}

	private void doMatch() throws FaceIllegalStateException {
		Log.d(LOG_TAG, "doMatch, match mode = " + mMatchMode);
		switch (mMatchMode) {
		case ONE_N:
			doOneNMatch();
			break;
		case ONE_ONE:
			doOneOneMatch();
			break;
		case MIXED:
			doMixedMatch();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Notifies the callback, clears the shared card status in place, and lets the card processor
	 * accept the next card; the photo feature buffer reference is dropped along with the status.
	 */
	private void resetCurrentCardInfo() throws FaceIllegalStateException {
		Log.d(LOG_TAG, "resetCurrentCardInfo");
		mMatchCallback.onResetCard();
		mCurrentCardStatus.reset();
		
		/*
		 * enable next card get match
		 */
		mCardProcessor.signalCompletion();
	}

	private void setTryMatchFaceTimeout() {
		setTryMatchFaceTimeout(FACE_TRY_MATCH_TIMEOUT);
	}

	private void setTryMatchFaceTimeout(int time) {
		Log.d(LOG_TAG, "setTryMatchFaceTimeout");
		/*
		 * reset accumulated match results once set new match timeout
		 */
		mMaxScore = 0;
		mUuidOfMaxScore = null;
		mTokenOfMaxScore = 0;
		
		// A new object, so contexts already handed to the callback keep the counts of their cycle.
		mFaceMatchCycleInfo = new FaceMatchCycleInfo();
		
		// Removing first keeps a single pending timeout, so each call restarts the window from
		// now.
		removeTryMatchFaceTimeout();
		
		Message timeoutMsg = mMatchHandler.obtainMessage(MessageCode.MATCH_TRY_MATCH_TIMEOUT_MSG);
		mMatchHandler.sendMessageDelayed(timeoutMsg, time);
	}

	private void removeTryMatchFaceTimeout() {
		if (mMatchHandler.hasMessages(MessageCode.MATCH_TRY_MATCH_TIMEOUT_MSG)) {
			mMatchHandler.removeMessages(MessageCode.MATCH_TRY_MATCH_TIMEOUT_MSG);
		}
	}
	
	private void setTryDetectFaceTimeout(){
		Log.d(LOG_TAG, "setTryDetectFaceTimeout");
		// Same single-pending rule as the match window; callers that want to keep an existing
		// deadline check hasMessages first.
		removeTryDetectFaceTimeout();
		
		Message timeoutMsg = mMatchHandler.obtainMessage(MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG);
		mMatchHandler.sendMessageDelayed(timeoutMsg,FACE_TRY_DETECT_TIMEOUT);
	}

	private void removeTryDetectFaceTimeout(){
		if (mMatchHandler.hasMessages(MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG)) {
			mMatchHandler.removeMessages(MessageCode.MATCH_TRY_DETECT_FACE_TIMEOUT_MSG);
		}
	}
	
	private void setTryVerifyFingerprintTimeout() {
		Log.d(LOG_TAG, "setTryVerifyFingerprintTimeout");
		removeTryVerifyFingerprintTimeout();
		
		// just in case
		removeTryMatchFaceTimeout();
		removeTryDetectFaceTimeout();
		
		Message timeoutMsg = mMatchHandler.obtainMessage(MessageCode.MATCH_TRY_VERIFY_FINGERPRINT_TIMEOUT_MSG);
		// Re-armed on every attempt, so each fingerprint attempt gets its own 8000 ms.
		mMatchHandler.sendMessageDelayed(timeoutMsg, FINGERPRINT_TRY_VERIFY_TIMEOUT);
	}

	private void removeTryVerifyFingerprintTimeout() {
		if (mMatchHandler.hasMessages(MessageCode.MATCH_TRY_VERIFY_FINGERPRINT_TIMEOUT_MSG)) {
			mMatchHandler.removeMessages(MessageCode.MATCH_TRY_VERIFY_FINGERPRINT_TIMEOUT_MSG);
		}
	}
	
	/**
	 * Ends a try-match window. With a card feature in ONE_ONE or MIXED, it reports the failure and
	 * either clears the card or starts the fingerprint fallback; ONE_ONE without one waits for the
	 * photo feature or asks for a card; otherwise it reports the window's best score and uuid.
	 */
	private void onTryMatchTimeout() throws FaceIllegalStateException {
		Log.d(LOG_TAG, "onTryMatchTimeout: " + 
				" has card info = " + mCurrentCardStatus.hasCardInfo() + 
				", has card feature = " + hasCardFeature() +
				", has photo feature = " + mCurrentCardStatus.hasCardPhotoFeature() +
				", match mode = " + mMatchMode + 
				", light feature available = " + mLightFeatureAvailable +
				", match state = " + mMatchState);
		if ((mMatchMode == MatchMode.ONE_ONE || mMatchMode == MatchMode.MIXED) && hasCardFeature()) {
			Log.d(LOG_TAG, "onTryMatchTimeout: " + " has card feature but match failed" + 
			", did match in cycle = " + mFaceMatchCycleInfo.didMatch + ", hasCardPhotoFeature = " + mCurrentCardStatus.hasCardPhotoFeature());
			boolean needMatchFingerprint = false;
			// didMatch false means no live feature was ever compared in this window, so the step
			// is reported as no face.
			if (!mFaceMatchCycleInfo.didMatch) {
				mCurrentMatchStep = MatchStep.MATCH_NO_FACE;
			} else {
				// Only a compared face can lead to a fingerprint step; FACE_AND_FINGERPRINT only
				// labels the step, since a failed face cannot be confirmed, while
				// FACE_OR_FINGERPRINT lets the fingerprint stand in for the face.
				if (mCurrentCardStatus.hasCardPhotoFeature() && checkFingerprint()) {
					if (mMatchCallback.getVerificationMode() == VerificationMode.FACE_AND_FINGERPRINT) {
						mCurrentMatchStep = MatchStep.CHECK_FACE_AND_FINGERPRINT;
					} else if (mMatchCallback.getVerificationMode() == VerificationMode.FACE_OR_FINGERPRINT) {
						needMatchFingerprint = true;
						mCurrentMatchStep = MatchStep.CHECK_FACE_OR_FINGERPRINT;
					}
				}
			}
			
			MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore, mCurrentCardStatus, 
					mMaxScore, null, mMatchMode);
			mMatchCallback.onTryMatchTimeout(matchContext, mCurrentMatchStep);
			// Without the fingerprint fallback the card is released; with it the card stays, so
			// the fingerprint is checked against it.
			if (!needMatchFingerprint) {
				Log.d(LOG_TAG, "onTryMatchTimeout: reset current card");
				resetCurrentCardInfo();
			} else {
				Log.d(LOG_TAG, "onTryMatchTimeout: verify fingerprint");
				mMatchCallback.onWillVerifyFingerprint(matchContext);
				prepareFingerprintMatchCycle();
				startFingerprintMatchAttempt();
			} 
		} else if (mMatchMode == MatchMode.ONE_ONE){
			Log.d(LOG_TAG, "onTryMatchTimeout: 1v1 match but hasn't got card feature");
			// The photo feature is still pending; the window is extended only if a live feature is
			// held to match when the photo feature arrives.
			if (mCurrentCardStatus.hasFacePhoto() && !mCurrentCardStatus.hasCardPhotoFeature()) {
				Log.w(LOG_TAG, "DEBUG_CARD : Match timed out, but card photo feature not ready yet");
				if (mLightFeatureAvailable) {
					setTryMatchFaceTimeout();
				}
				return;
			} else if (!mCurrentCardStatus.hasCardInfo()) {
				dropLightFeatureIfAvailable();
				mMatchCallback.onNeedCard();
				return;
			} else {
				Log.w(LOG_TAG, "onTryMatchTimeout: won't reach here");
			}
		} else {
			// This branch does not re-arm the window; the next detected face opens a new one.
			Log.d(LOG_TAG, "onTryMatchTimeout: mixed mode with no card feature or 1vn match failed");
			MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore, null, 
					mMaxScore, mUuidOfMaxScore, mMatchMode);
			mMatchCallback.onTryMatchTimeout(matchContext, mCurrentMatchStep);
		}
	}
	
	private boolean checkFingerprint() {
		return mMatchCallback.isFingerprintEnabled() && mCurrentCardStatus.hasFingerprint();
	}

	/**
	 * Returns false and gives up once five attempts have failed: the callback is told, the card
	 * and fingerprint state are cleared, and a new face window starts; otherwise it requests one
	 * read and arms its timeout.
	 */
	private boolean startFingerprintMatchAttempt() throws FaceIllegalStateException {
		if (mCurrentFingerprintTryCount >= MAX_FINGERPRINT_TRY_TIMES) {
			Log.w(LOG_TAG, "startFingerpgrintMatchAttempt: exceeded max try count = " + mCurrentFingerprintTryCount);
			MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore, mCurrentCardStatus, 
					mMaxScore, null, mMatchMode);
			mMatchCallback.onVerifyFingerprintCountExceeded(matchContext);
			resetCurrentCardInfo();
			resetVerifyFingerprint();
			setTryMatchFaceTimeout();
			return false;
		}
		// The callback hears the attempt number first, then the read is queued on the fingerprint
		// thread and the timeout is armed.
		mMatchCallback.onNeedFingerprint(mCurrentFingerprintTryCount);
		matchFingerprint();
		setTryVerifyFingerprintTimeout();
		return true;
	}
	
	/**
	 * A timed-out read ends verification completely and returns to face matching with a new
	 * window.
	 */
	private void onTryVerifyFingerprintTimeout() throws FaceIllegalStateException {
		MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore, mCurrentCardStatus, mMaxScore, null, mMatchMode);
		mMatchCallback.onTryVerifyFingerprintTimeout(matchContext);
		resetCurrentCardInfo();
		resetVerifyFingerprint();
		setTryMatchFaceTimeout();
	}
	
	/**
	 * Error code 0 and result code 0 mean a read completed; the callback judges its score. Any
	 * other outcome queues another read without counting an attempt or re-arming the timeout, so
	 * the running 8000 ms still bounds it.
	 */
	private void doVerifyFingerprint(MatchResult matchResult) throws FaceIllegalStateException {
		Log.d(LOG_TAG, "doVerifyFingerprint: error code = " + matchResult.getErrorCode() + ", result code = " + matchResult.getResultCode());
		if (matchResult.getErrorCode() == 0 && matchResult.getResultCode() == 0) {
			// Copied before any reset, so the context keeps the card data after
			// resetCurrentCardInfo clears it.
			CardStatus cardStatus = new CardStatus(mCurrentCardStatus);
			// 3: fingerprint verify failed, 2: fingerprint verify succeeded
			int statusCode = MatchResultCode.FINGERPRINT_VERIFY_FAILURE;
			int score = matchResult.getScore();
			if (mMatchCallback.onCheckFingerprintMatchSuccess(score)) {
				statusCode = MatchResultCode.FINGERPRINT_VERIFY_SUCCESS;
			}
			
			MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mTokenOfMaxScore, 
					cardStatus, mMaxScore, null, mMatchMode);
			mMatchCallback.onDidVerifyFingerprint(matchContext, statusCode, mCurrentFingerprintTryCount);
			
			Log.d(LOG_TAG, "doVerifyFingerprint: statusCode = " + statusCode
					+ ", score = " + score + ", current try count = " + mCurrentFingerprintTryCount);
			if (statusCode == MatchResultCode.FINGERPRINT_VERIFY_FAILURE) {
				// Failed reads count against the limit; the fifth failure makes
				// startFingerprintMatchAttempt give up.
				mCurrentFingerprintTryCount++;
				startFingerprintMatchAttempt();
			} else {
				// The timestamp makes frames captured during verification count as stale.
				updateMatchCompleteTimestamp();
				resetCurrentCardInfo();
				resetVerifyFingerprint();
				setTryMatchFaceTimeout();
			}
		} else {
			Log.d(LOG_TAG, "doVerifyFingerprint: match fingerprint again");
			// match fingerprint again
			matchFingerprint();
		}
	}
	
	/**
	 * Only queues the request; the result comes back later as MATCH_FINGERPRINT_MATCH_RESULT_MSG.
	 */
	private void matchFingerprint() {
		Message msg = mFingerprintHandler.obtainMessage(FINGERPRINT_START_MATCH_MSG);
		mFingerprintHandler.sendMessage(msg);
	}

	private void resetVerifyFingerprint() {
		Log.d(LOG_TAG, "resetVerifyFingerprint");
		mCurrentFingerprintTryCount = 0;
		removeTryVerifyFingerprintTimeout();
		// Leaving FINGERPRINT_VERIFYING makes the fingerprint thread discard any read still in
		// progress.
		setMatchState(MatchState.FEATURE_EXTRACTING);
	}
	
	private void setMatchState(MatchState matchState) {
		Log.d(LOG_TAG, "setMatchState: from " + mMatchState + " to " + matchState);
		mMatchState = matchState;
		notifyStateChange();
	}
	
	/**
	 * Card photo feature counts, and stored person features count only for a card without a face
	 * photo. Example: an ID card with a photo whose feature is still pending gives false even if
	 * persons were found, so matching waits for the photo.
	 */
	private boolean hasCardFeature() {
		return mCurrentCardStatus.hasCardPhotoFeature() || 
				(!mCurrentCardStatus.hasFacePhoto() && mCurrentCardStatus.hasFeatureFromDb()) ;
	}
	
	protected void doMixedMatch() throws FaceIllegalStateException {
		if (hasCardFeature()) {
			doOneOneMatch();
		} else {
			doOneNMatch();
		}
	}

	/**
	 * Compares the held live feature with the card photo feature or with each stored person's
	 * feature, and always releases the live buffer in finally. Callbacks and state changes wrap
	 * the comparison only when hasCardFeature() is true.
	 */
	protected void doOneOneMatch() throws FaceIllegalStateException {
		FaceFeatureRef cardFeatureRef = null;
		FaceFeatureRef lightFeatureRef = null;
		boolean hasCardFeature = false;
		boolean needCheckFingerprint = false;
		MatchContext matchContext = null;
		boolean success = false;
		
		Log.d(LOG_TAG, "doOneOneMatch: has photo feature = " + mCurrentCardStatus.hasCardPhotoFeature() +
				", has feature from db = " + mCurrentCardStatus.hasFeatureFromDb());
		
		try {
			if (hasCardFeature()) {
				matchContext = new MatchContext(mFaceMatchCycleInfo, mCurrentLightFeatureToken, 
						new CardStatus(mCurrentCardStatus), 0, null, mMatchMode);
				hasCardFeature = true;
				mLastPartMatchContext = matchContext;
				// Mirrors the rule in match(), so that after a successful match the finally block
				// leaves the FINGERPRINT_VERIFYING state that match() set.
				needCheckFingerprint = mCurrentCardStatus.hasCardPhotoFeature() && checkFingerprint()
						&& mMatchCallback.getVerificationMode() == VerificationMode.FACE_AND_FINGERPRINT;
				setMatchState(MatchState.FEATURE_MATCHING);
				mMatchCallback.onWillDoOneOneMatch(matchContext);
			}
			// The live buffer comes out of the queue here and goes back in the finally block, even
			// when a comparison throws.
			lightFeatureRef = mLightFeatureQueue.acquireBuffer();
			if (mCurrentCardStatus.hasCardPhotoFeature()) {
				cardFeatureRef = tryGetCardPhotoFeature();
				if (cardFeatureRef != null && lightFeatureRef != null) {
					Log.d(LOG_TAG, "doOneOneMatch: start to match photo feature with face feature");
					success = match(cardFeatureRef, lightFeatureRef);
				}
			} else if (mCurrentCardStatus.hasFeatureFromDb()) {
				List<Person> personList = mCurrentCardStatus.getPersonList();
				// Persons are tried in list order and the first accepted match stops the loop;
				// name and uuid are written before match() so its status copy names the person
				// being compared.
				for (Person person : personList) {
					cardFeatureRef = tryGetPersonFeature(person);
					if (cardFeatureRef != null && lightFeatureRef != null) {
						// Just update mCurrentCardStatus
						mCurrentCardStatus.getCardInfo().setName(person.getName());
						mCurrentCardStatus.setUuid(person.getUuid());
						
						success = match(cardFeatureRef, lightFeatureRef);
						if (success) {
							break;
						}
					}
				}
			} else {
				Log.w(LOG_TAG, "doOneOneMatch: no card feature.");
				return;
			}
		} finally {
			if (hasCardFeature) {
				// The context of the last pair scored, or the one made above when none was.
				mMatchCallback.onDidOneOneMatch(mLastPartMatchContext);
				if (success) {
					// Recorded again after match(), so frames captured during the callbacks are
					// also treated as stale.
					updateMatchCompleteTimestamp();
					if (!needCheckFingerprint) { // otherwise will match fingerprint
						setMatchState(MatchState.FEATURE_EXTRACTING);	
					}
				} else {
					setMatchState(MatchState.FEATURE_EXTRACTING);
				} 
			}
			if (lightFeatureRef != null) {
				mLightFeatureQueue.releaseBuffer();
			}
		}
	}

	/**
	 * Scores the pair, lets the callback accept or reject it, records the best score, and on
	 * success either starts a new window and releases the card or moves on to fingerprint
	 * verification.
	 */
	private boolean match(FaceFeatureRef cardFeatureRef, FaceFeatureRef lightFeatureRef) throws FaceIllegalStateException {
		Log.d(LOG_TAG, "match: start to match card feature with light feature");
		float score = 0;
		score = mRobotManager.matchFeature(lightFeatureRef, cardFeatureRef);
		
		// 0: match succeeded, 1: match failed
		int statusCode = MatchResultCode.MATCH_FAILURE;
		CardStatus cardStatus = new CardStatus(mCurrentCardStatus);
		boolean needMatchFingerprint = false;
		if (mMatchCallback.onCheckMatchSuccess(cardStatus, mCurrentLightFeatureToken, score)) {
			statusCode = MatchResultCode.MATCH_SUCCESS;
			Log.d(LOG_TAG, "match: success");
			if (mCurrentCardStatus.hasCardPhotoFeature() && checkFingerprint() && 
					(mMatchCallback.getVerificationMode() == VerificationMode.FACE_AND_FINGERPRINT)) {
				needMatchFingerprint = true;
			}
		} 
		Log.d(LOG_TAG, "match: success = " + statusCode + ", need check fingerprint = " + needMatchFingerprint);

		// Marks that a comparison happened in this window, so a later timeout is not reported as
		// no face.
		mFaceMatchCycleInfo.didMatch = true;
		MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mCurrentLightFeatureToken, 
				cardStatus, score, null, mMatchMode);
		
		// The live feature is attached only to successful matches, and only when
		// "bbox.core.fr.face.match_save_feature" is set.
		if (statusCode == MatchResultCode.MATCH_SUCCESS
				&& SettingsManager.getInstance().getBoolean("bbox.core.fr.face.match_save_feature", false)) {
			matchContext.setLightFeature(mResourceManager.getFaceFeature(lightFeatureRef));
		}
		mMatchCallback.onDidOneOnePartMatch(matchContext, statusCode);
		mLastPartMatchContext = matchContext;
		
		// Ties also replace the best, so the later token wins; with a best of 0.6 and a new score
		// of 0.6, the token becomes the current one.
		if (Float.compare(mMaxScore, score) <= 0) {
			mMaxScore = score;
			mTokenOfMaxScore = mCurrentLightFeatureToken;
		}
		
		if (statusCode == MatchResultCode.MATCH_SUCCESS) { 
			if (!needMatchFingerprint) {
				setTryMatchFaceTimeout();
				resetCurrentCardInfo();
			} else {
				mMatchCallback.onWillVerifyFingerprint(matchContext);
				prepareFingerprintMatchCycle();
				startFingerprintMatchAttempt();
			}
		}
		return statusCode == MatchResultCode.MATCH_SUCCESS;
	}
	
	/**
	 * The state goes to FINGERPRINT_VERIFYING first, so the fingerprint thread will run the read;
	 * the timestamp marks frames captured so far as stale.
	 */
	private void prepareFingerprintMatchCycle() {
		setMatchState(MatchState.FINGERPRINT_VERIFYING);
		updateMatchCompleteTimestamp();
		mCurrentFingerprintTryCount = 0;
	}

	private FaceFeatureRef tryGetCardPhotoFeature() throws FaceIllegalStateException {
		if (mCurrentCardStatus.hasCardPhotoFeature()) {
			return mCurrentCardStatus.getCardPhotoFeature();
		}
		return null;
	}
	
	/**
	 * A single scratch feature allocated in the constructor and freed by release();
	 * tryGetPersonFeature overwrites it for each person, so a returned ref is valid only until the
	 * next call.
	 */
	private final FaceFeatureRef mConvertFaceFeature;

	/**
	 * Context of the last scored pair, handed to onDidOneOneMatch so the callback sees the final
	 * comparison.
	 */
	private MatchContext mLastPartMatchContext;

	private FaceFeatureRef tryGetPersonFeature(Person person) {
		if (isIllegalFeature(person)) {
			return null;
		}
		mResourceManager.setFaceFeature(mConvertFaceFeature, person.getLightFeature());
		return mConvertFaceFeature;
	}
	
	/**
	 * Searches the callback's group order, stopping at the first group whose result the callback
	 * accepts; otherwise the highest rejected score is kept. Example: a group rejected at 0.55
	 * then one accepted at 0.72 reports 0.72 as success, and rejections at 0.55 and 0.48 report
	 * 0.55 with its uuid.
	 */
	protected void doOneNMatch() throws FaceIllegalStateException {
		Log.d(LOG_TAG, "doOneNMatch");
		try {
			MatchContext matchContext = new MatchContext(mFaceMatchCycleInfo, mCurrentLightFeatureToken,
					null, mMaxScore, mUuidOfMaxScore, mMatchMode);
			setMatchState(MatchState.FEATURE_MATCHING);
			mMatchCallback.onWillDoOneNMatch(matchContext);
			
			FaceFeatureRef ref = mLightFeatureQueue.acquireBuffer();
			// 0: match succeeded, 1: match failed
			int statusCode = MatchResultCode.MATCH_FAILURE;
			com.pelnelio.fr.MatchResult matchResult = null;
			float maxScore = 0.0f;
			String uuidOfMaxScore = null;
			boolean isSmallN = false;
			if (!mMatchForAdmin) {	
				for (int type : mMatchCallback.getOneNMatchOrder()) {
					GroupMatchResult result = mRobotManager.matchFeatureByGroupInN(ref, type);
					Log.d(LOG_TAG, "group match result: " + result);
					matchResult = result.getMaxMatchResult();
					// small N group type
					isSmallN = (type == PersonManager.SMALLN_PERSON_TYPE);
					
					if (mMatchCallback.onCheckMatchSuccess(mCurrentLightFeatureToken, result)) {
						maxScore  = matchResult.score;
						uuidOfMaxScore = matchResult.uuid;
						statusCode = MatchResultCode.MATCH_SUCCESS;
						break;
					} else {
						if (Float.compare(maxScore, matchResult.score) <= 0) {
							maxScore = matchResult.score;
							uuidOfMaxScore = matchResult.uuid;
						}
						// After a rejection in the small-N group, searching the remaining groups
						// depends on "bbox.setting.next_match", which defaults to true.
						if (isSmallN) {
							if (!SettingsManager.getInstance().getBoolean("bbox.setting.next_match", true)) {
								break;
							}
						}
					}
				}
				mFaceMatchCycleInfo.isAdminMatch = false;
			} else {
				// Admin mode runs one search, and its result is reported whether accepted or not.
				matchResult = mRobotManager.matchFeatureInAdmin(ref);
				if (mMatchCallback.onCheckAdminMatchSuccess(matchResult.score, matchResult.uuid)) {
					statusCode = MatchResultCode.MATCH_SUCCESS;
				}
				maxScore  = matchResult.score;
				uuidOfMaxScore = matchResult.uuid;
				mFaceMatchCycleInfo.isAdminMatch = true;
			}
			mFaceMatchCycleInfo.didMatch = true;
			matchContext = new MatchContext(mFaceMatchCycleInfo, mCurrentLightFeatureToken,
					null, maxScore, uuidOfMaxScore, mMatchMode);
			matchContext.setSmallN(isSmallN);
			if (statusCode == MatchResultCode.MATCH_SUCCESS
					&& SettingsManager.getInstance().getBoolean("bbox.core.fr.face.match_save_feature", false)) {
				matchContext.setLightFeature(mResourceManager.getFaceFeature(ref));
			}
			mMatchCallback.onDidOneNMatch(matchContext, statusCode);
			Log.d(LOG_TAG, "doOneNMatch: statusCode = " + statusCode);
			// Success starts a new window; a failure is folded into the window's best, which the
			// ONE_N branch of onTryMatchTimeout reports.
			if (statusCode == MatchResultCode.MATCH_SUCCESS) {
				updateMatchCompleteTimestamp();
				setTryMatchFaceTimeout();
			} else if (Float.compare(mMaxScore, maxScore) <= 0) {
				mMaxScore = maxScore;
				mUuidOfMaxScore = uuidOfMaxScore;
				mTokenOfMaxScore = mCurrentLightFeatureToken;
			}
			setMatchState(MatchState.FEATURE_EXTRACTING);
		} finally {
			mLightFeatureQueue.releaseBuffer();
		}
	}
	
	/**
	 * elapsedRealtime is monotonic, so wall-clock changes cannot break the stale-frame comparison.
	 */
	private void updateMatchCompleteTimestamp() {
		mLastMatchCompleteTimestamp = SystemClock.elapsedRealtime();
	}
	
	private boolean isIllegalFeature(Person person) {
		return person == null || person.getLightFeature() == null;
	}
	
	/**
	 * Producers post detection, feature and card messages to this handler so they run on the match
	 * thread.
	 */
	public Handler getMatchHandler() {
		return mMatchHandler;
	}

	/**
	 * Fetches the robot, person and resource managers by name, allocates the scratch feature, and
	 * starts both looper threads; the callback starts as a NullMatchCallback and the card
	 * processor must be set separately.
	 */
	public MatchProcessor(Context context, FaceRecognizerManager recognizer) throws FaceNotConnectedException {
		mContext = context;
		mRecognizer = recognizer;
		mRobotManager = (FaceRobotManager) mRecognizer.getFaceManager("robot");
		mPersonManager = (PersonManager) mRecognizer.
				getFaceManager("person");
		mResourceManager = (FaceResourceManager) mRecognizer.
				getFaceManager("resource");
		mConvertFaceFeature = mResourceManager.allocateFaceFeature();
		
		mMatchThread = new HandlerThread("MatchProcessor");
		mMatchThread.start();
		mMatchHandler = new Handler(mMatchThread.getLooper(), this);
		setMatchCallback(new NullMatchCallback());
		
		mFingerprintThread = new HandlerThread("FingerprintMatch");
		mFingerprintThread.start();
		mFingerprintHandler = new Handler(mFingerprintThread.getLooper(), new Handler.Callback() {
			// Touched only on the fingerprint thread, so it needs no synchronization.
			private long mLastMatchTimeMillis = 0;

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case FINGERPRINT_START_MATCH_MSG: {
					doMatchFingerprint();
					break;
				}
				}
				// Returning false lets the Handler also run its own handleMessage, which a plain
				// Handler leaves empty.
				return false;
			}
			
			// Spaces reads at least 2000 ms apart: a read 1200 ms after the last completed one
			// sleeps 800 ms first. The state is checked after the sleep and after the blocking
			// read, so reads for a finished verification post nothing.
			private void doMatchFingerprint() {
				try {
					long currentMatchTickMillis = SystemClock.elapsedRealtime();
					long timeGapMillis = currentMatchTickMillis - mLastMatchTimeMillis;
					final long LEAST_TIME_GAP_MILLIS = 2000;
					// keep a minimum gap between two fingerprint matches
					if (timeGapMillis < LEAST_TIME_GAP_MILLIS) {
						Thread.sleep(LEAST_TIME_GAP_MILLIS - timeGapMillis);
					}
					if (mMatchState != MatchState.FINGERPRINT_VERIFYING) {
						return;
					}
					DeviceManager deviceManager = mCardProcessor.getDeviceManager();
					MatchResult matchResult = null;
					matchResult = deviceManager.matchFingerPrint();
					if (matchResult.getResultCode() == 0) {
						// Only completed reads reset the pacing clock, so failed reads don't delay
						// the next attempt.
						mLastMatchTimeMillis = SystemClock.elapsedRealtime();
					}
					if (mMatchState != MatchState.FINGERPRINT_VERIFYING) {
						return;
					}

					Message msg = mMatchHandler.obtainMessage(MessageCode.MATCH_FINGERPRINT_MATCH_RESULT_MSG);
					msg.obj = matchResult;
					mMatchHandler.sendMessage(msg);
				} catch (RemoteException | InterruptedException e) {
					Log.e(LOG_TAG, "ex: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Looper.quit drops pending messages, so queued timeouts and fingerprint requests never run.
	 */
	public void quit() {
		mFingerprintThread.quit();
		mMatchThread.quit();
		mQuit = true;
	}

	public Context getContext() {
		return mContext;
	}

	public void switchMatchMode(MatchMode mode) {
		// Any unprocessed earlier request is removed, so only the latest mode is applied, on the
		// match thread.
		mMatchHandler.removeMessages(MessageCode.MATCH_SWITCH_MATCH_MODE_MSG);
		Message msg = mMatchHandler.obtainMessage(MessageCode.MATCH_SWITCH_MATCH_MODE_MSG);
		msg.obj = mode;
		mMatchHandler.sendMessage(msg);
	}
	
	public MatchMode getMatchMode() {
		return mMatchMode;
	}
	
	public void setMatchForAdmin(boolean isAdmin) {
		// As with switchMatchMode, only the latest pending request survives.
		mMatchHandler.removeMessages(MessageCode.MATCH_SET_ADMIN_MATCH_MSG);
		Message msg = mMatchHandler.obtainMessage(MessageCode.MATCH_SET_ADMIN_MATCH_MSG);
		msg.obj = isAdmin;
		mMatchHandler.sendMessage(msg);
	}
	
	public void setMatchCallback(MatchCallback callback) {
		if (callback == null) {
			mMatchCallback = new NullMatchCallback();
		} else {
			mMatchCallback = callback;	
		}
	}

	/**
	 * Frees the scratch feature used for stored persons; matching by stored features must not run
	 * afterwards.
	 */
	public void release() {
		mResourceManager.releaseFaceFeature(mConvertFaceFeature);
	}

	public void setCardProcessor(CardProcessor cardProcessor) {
		mCardProcessor = cardProcessor;
	}
	
	private MatchStep mCurrentMatchStep = MatchStep.INIT;
	/**
	 * The one mutable card status, reset in place; callbacks receive copies made with the copy
	 * constructor.
	 */
	private final CardStatus mCurrentCardStatus = new CardStatus();
	
	/**
	 * Holds the presented card, its photo feature buffer, the persons found for it, and the uuid
	 * of the person being matched.
	 */
	public static class CardStatus {
		private Passable mCardInfo;
		private FaceFeatureRef mCardPhotoFeature;
		private List<Person> mPersonList;
		private String mUuid;

		public CardStatus() { /* intended nop */ }
		
		/**
		 * Clones card info and shares the person list, but copies no photo feature, so a copy
		 * always reports hasCardPhotoFeature() false.
		 */
		public CardStatus(CardStatus dup) {
			mCardInfo = dup.mCardInfo == null ? null : dup.mCardInfo.klone();
			mPersonList = dup.mPersonList;
			mUuid = dup.mUuid;
		}

		void reset() {
			setCardInfo(null);
			setCardPhotoFeature(null);
			setPersonList(null);
			setUuid(null);
		}
		
		public boolean hasCardInfo() {
			return mCardInfo != null;
		}

		void setCardInfo(Passable cardInfo) {
			mCardInfo = cardInfo;
		}
		
		public String getId() {
			if (mCardInfo != null) {
				return mCardInfo.getId();
			}
			return null;
		}
		
		public boolean hasIdCard() {
			return mCardInfo != null &&
					mCardInfo.getType() == Passable.PassType.ID_CARD;
		}

		/**
		 * All three conditions are needed: a feature left over after its card was replaced does
		 * not count unless the new card also has a face photo.
		 */
		public boolean hasCardPhotoFeature() {
			return hasCardInfo() && mCardInfo.hasFacePhoto() && mCardPhotoFeature != null;
		}
		
		public boolean hasPassport() {
			return mCardInfo != null && mCardInfo.getType() == Passable.PassType.PASSPORT;
		}
		
		public boolean hasQrInfo() {
			return mCardInfo != null && mCardInfo.getType() == Passable.PassType.QR_CODE;
		}
		
		public boolean hasIcInfo() {
			return mCardInfo != null && mCardInfo.getType() == Passable.PassType.IC_CARD;
		}
		
		public boolean hasFingerprint() {
			return hasCardInfo() && mCardInfo.hasFingerprint();
		}

		FaceFeatureRef getCardPhotoFeature() {
			return mCardPhotoFeature;
		}

		void setCardPhotoFeature(FaceFeatureRef cardPhotoFeature) {
			mCardPhotoFeature = cardPhotoFeature;
		}

		void setPersonList(List<Person> personList) {
			mPersonList = personList;
		}
		
		public List<Person> getPersonList() {
			return mPersonList;
		}

		/**
		 * A null or empty list both mean no stored features.
		 */
		boolean hasFeatureFromDb() {
			return mPersonList != null && !mPersonList.isEmpty();
		}

		void setUuid(String uuid) {
			mUuid = uuid;
		}
		
		public String getUuid() {
			return mUuid;
		}

		public Passable getCardInfo() {
			return mCardInfo;
		}

		public boolean hasFacePhoto() {
			return mCardInfo != null && mCardInfo.hasFacePhoto();
		}
	}

	@Override
	public synchronized void addObserver(MatchObserver observer) {
		// Duplicates are ignored, so each observer is told once per change.
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	@Override
	public synchronized void removeObserver(MatchObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public synchronized void notifyStateChange() {
		for (MatchObserver o : mObservers) {
			o.update(mMatchState, mLastMatchCompleteTimestamp);
		}
	}
}
