/*
 * Shows a one-to-one chat with another profile and sends new messages to it. onCreateView builds
 * the composer, the attachment panel and the message list. AsyncListItemLoader reads the chat from
 * CommonBase.CurrentSync in the background, and ListAdapter turns each row map into a bubble.
 * Outgoing messages become Bundles passed to AppService.NotifyService with action 15, either
 * directly on a thread or through AsyncSendMessage, which also resets the composer and schedules a
 * reload. Picker results return in onActivityResult, where CommonBase.NewUploadImage carries a
 * file from picker to effects editor to sender. SetProfile reuses the adapter and views, so
 * onCreateView must run first.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.fenvebex.activities.ChatAttachmentGPS;
import com.fenvebex.activities.ChatAttachmentImage;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.ChatAttachmentVideo;
import com.fenvebex.activities.ChatPreviousImages;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.ProfileImages;
import com.fenvebex.activities.Register;
import com.fenvebex.activities.RegisterConfirm;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.ActionBarSettings.ActionBarSetting;
import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DoneOnEditorActionListener;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialog.ButtonListener;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BUTTON_MODE, _MessageImage and AttachmentVisible are read by several listeners and tasks. Each
 * assignment to them is paired by hand with an update of the send button label or the paperclip
 * icon, so changing one means checking the other. Most methods catch every Exception and pass it
 * to CommonBase.DebugLog, so a failure usually leaves the screen half updated instead of ending
 * the app.
 */
public class Chat extends BaseFragment
{

	int mCurrentPosition = -1;
	/**
	 * Guard for LoadItems. It is set when a load is requested and again in the loader's
	 * onPreExecute. It is cleared at the end of the loader's onPostExecute, even after an
	 * exception. A request that arrives while a load runs is dropped unless it passes force.
	 */
	private boolean loading = false;
	/**
	 * Id of the chat partner. It selects the rows GetChat returns and is the "recipient" of every
	 * outgoing bundle. It is also compared with three hard-coded ids and with the own profile id
	 * to choose between HandleSupportUser, HandleOwnUser and HandleNormalUser.
	 */
	public String _ProfileId = null;
	private String _ProfileNick = null;
	/**
	 * Partner profile, taken from the "FenvebexCustomer" argument or from ProfileCache, and
	 * replaced by AsyncLoadProfile after each list load. It can be null, so the click handlers
	 * fall back to _ProfileId and _ProfilePayloads when it is.
	 */
	private FenvebexCustomer _Profile = null;
	/**
	 * Written both by getView for each bound row and by the loader from the first loaded message,
	 * so its value depends on whichever wrote last.
	 */
	private String _SenderId = null;
	private String _SenderNick = null;
	/**
	 * Value of the "REFERENCE" argument, naming the screen that opened the chat.
	 * GetActionBarSettings uses it to pick the action bar shape and the back target.
	 * AsyncDeleteChat uses it to decide where to go after deleting the whole chat.
	 */
	private String _ActivityReference = null;
	private ListAdapter adapter;
	private View _View;
	private static AlertDialog _ChatActionAlert = null;
	/**
	 * Both start as the decoded "noimage" drawable in onCreateView and are replaced by the
	 * thumbnails AsyncLoadProfile downloads. A decode that fails leaves null here.
	 */
	private Bitmap _ProfileImage = null;
	private Bitmap _MyProfileImage = null;
	private ListView list_main;
	private AsyncListItemLoader _Loader = null;
	/**
	 * Attachment panel that makeAnimation slides between a bottom margin of -180 dp (hidden) and 0
	 * dp (shown).
	 */
	private TableLayout tlo_attachments = null;
	private ImageView imv_attachment = null;
	/**
	 * List header built in onCreateView whose click opens the "Goodies" content in "PRIME" mode.
	 * SetProfile changes its visibility when the partner changes.
	 */
	private FrameLayout _NeedPrimeHeader = null;
	/**
	 * True while the attachment panel is shown. The places that slide the panel down also set the
	 * paperclip icon back to chat_paperclip and clear this flag. The paperclip click reads it to
	 * decide the direction of the slide.
	 */
	private boolean AttachmentVisible = false;
	/**
	 * Set from the mere presence of the "EDITMODE" key, whatever its value. When true, the message
	 * field gets focus, the keyboard opens and the send button starts in cancel mode.
	 */
	private boolean _EditOnStart = false;
	/**
	 * Identify the wall message being commented on. They are filled only when REFERENCE is
	 * "PublicWallComments" and are handed back to LoadContent when the chat is left that way.
	 */
	private String _CommentMessageId = null;
	private String _CommentSenderId = null;
	private FenvebexMessage _CommentMessage = null;
	private int _CurrentListPosition = 0;
	private ProgressBar _ProgressLoader = null;
	/**
	 * Static, so all Chat instances share them. Attachment_Photo is a temp file prepared by the
	 * image menu and read back after ACTION_CROP_NEW. Attachment_Audio is read by the
	 * ACTION_TAKE_AUDIO branch.
	 */
	private static File Attachment_Photo = null;
	private static File Attachment_Video = null;
	private static File Attachment_Audio = null;
	/**
	 * Player state for voice attachments. CurrentPlayingAudio holds the message id being played.
	 * While it is non-null, the next play tap on any row stops playback instead of starting
	 * another.
	 */
	private MediaPlayer AttachmentPlayer = null;
	private String CurrentPlayingAudio = null;
	private ImageView CurrentPlayingAudioButton = null;
	private ImageView AttachmentPlayerButton = null;
	private boolean _Loading = false;
	/**
	 * False until AsyncListItemLoader has fetched once. LoadItems shows the host progress bar only
	 * while it is false, so later reloads run without it.
	 */
	private boolean _Loaded = false;
	/**
	 * Static attachment menus, rebuilt each time onCreateView runs and shown by the image and
	 * video buttons. Being static, the most recently built dialogs serve every instance.
	 */
	private static AlertDialog _ImageAttachmentAlert = null;
	private static AlertDialog _VideoAttachmentAlert = null;
	private static AlertDialog _RegisterAlert = null;
	/**
	 * True once an image sits in CommonBase.NewUploadImage waiting to be sent. It keeps the send
	 * button in send mode even with an empty text field, and it makes SendMessage take the photo
	 * branch.
	 */
	private boolean _MessageImage = false;
	/**
	 * One of the BUTTON_MODE_* values below, read by the send button's click. BUTTON_MODE_STAMP
	 * opens the stamp picker. The other two go to SendMessage, which with no text and no image
	 * only hides the keyboard.
	 */
	private int BUTTON_MODE = 1;
	private HashMap<String, Object> _ContextMenuMessage = null;
	static final String ARG_POSITION = "position";
	
	/**
	 * Request codes passed to getActivity().startActivityForResult by the attachment buttons and
	 * menus; onActivityResult switches on the same values.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;
	private static final int ACTION_SELECT_PICTURE = 2;
	private static final int ACTION_TAKE_AUDIO = 3;
	private static final int ACTION_TAKE_VIDEO = 4;
	private static final int ACTION_GET_GPS = 5;
	private static final int ACTION_SELECT_PREVIOUS = 6;
	private static final int ACTION_SELECT_STAMP = 7;
	private static final int ACTION_DISPLAY_ATTACHMENT_IMAGE = 8;
	private static final int ACTION_DISPLAY_ATTACHMENT_VIDEO = 9;
	private static final int ACTION_CROP_NEW = 10;
	private static final int ACTION_DISPLAY_ATTACHMENT_GPS = 11;
	private static final int ACTION_DISPLAY_ATTACHMENT_AUDIO = 12;
	private static final int ACTION_RECORD_VIDEO = 13;
	private static final int ACTION_SELECT_VIDEO = 14;
	
	private static final int BUTTON_MODE_STAMP = 1;
	private static final int BUTTON_MODE_SEND = 2;
	private static final int BUTTON_MODE_CANCEL = 3;

	
	/**
	 * Creates a chat with no partner. The profile fields stay null until SetProfile fills them,
	 * and onCreateView reads them when it builds the view.
	 */
	public Chat()
	{
		_ActivityReference = null;
		_ProfileId = null;
		_ProfileNick = null;
		_ProfilePayloads = null;
	}

	/**
	 * Reads the partner from the argument map. "REFERENCE", "profileId" and "profileNick" are
	 * required. A missing one throws on toString, the catch logs it, and every field assigned
	 * after it keeps its default.
	 */
	public Chat(HashMap<String, Object> arguments)
	{
		try
		{
			_Loaded = false;
			_ActivityReference = arguments.get("REFERENCE").toString();
			_ProfileId = arguments.get("profileId").toString();
			_ProfileNick = arguments.get("profileNick").toString();
			// Payloads are optional and default to "". An empty value hides the profile images
			// entry in onCreateView unless _Profile has a payload.
			_ProfilePayloads = arguments.get("profilePayloads") != null ? arguments.get("profilePayloads").toString() : "";
			_EditOnStart = arguments.containsKey("EDITMODE");
			// The comment target keys are read only when the chat was opened from the wall
			// comments; in that case "messageId" and "originalSenderId" are required too.
			if (_ActivityReference != null && _ActivityReference.equals("PublicWallComments"))
			{
				_CommentMessageId = arguments.get("messageId").toString();
				_CommentSenderId = arguments.get("originalSenderId").toString();
				_CommentMessage = (FenvebexMessage) arguments.get("FenvebexMessage");
			}
			// A profile object passed in is used as is. Otherwise the cached profile is looked up
			// by id; AsyncLoadProfile refreshes it after the next load in either case.
			if (arguments.containsKey("FenvebexCustomer"))
			{
				_Profile = (FenvebexCustomer) arguments.get("FenvebexCustomer");
			}
			else
			{
				_Profile = ProfileCache.GetProfile(_ProfileId, true, false);
			}
			if (_ActivityReference.equals("C2DM"))
			{

			}

			if (_View != null)
			{
				TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
				if (_EditOnStart)
				{
					mEditText.requestFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, 0);

				}
				else
				{
					mEditText.clearFocus();
				}
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	/**
	 * Raw payload string of the partner from the arguments. onCreateView shows the images entry
	 * when this string or _Profile.payload is non-empty. The profile and images screens receive it
	 * when _Profile is null.
	 */
	private String _ProfilePayloads = null;

	/**
	 * Called with new data for the chat. It reloads the list, passing force only for action 18 so
	 * that only that action gets past the loading guard, and then scrolls to the end on the UI
	 * thread.
	 */
	@Override
	public void NotifyMe(int action, Bundle data)
	{
		try
		{

			LoadItems(false, (action == 18 ? true : false), true);
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{

						try
						{
							// post defers the scroll until the list has laid out the current
							// adapter contents.
							list_main.post(new Runnable()
							{

								@Override
								public void run()
								{

									// The list has a header at position 0. With 10 messages, the
									// rows sit at positions 1 to 10 and setSelection(10) selects
									// the newest one.
									list_main.setSelection(adapter.getCount());
								}

							});
						}
						catch (Exception ex)
						{
							CommonBase.DebugLog("Chat", ex);

						}
					}
				});

		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}

	}

	/**
	 * Enables input, the send button, the paperclip, block and follow, and hides both overlays.
	 * SetProfile and onShow reuse one view for different partners, so this has to undo whatever an
	 * earlier own, support or deleted chat disabled.
	 */
	private void HandleNormalUser()
	{
		// Enable Functions
		//
		try
		{
			// Enable Send Button
			TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			mEditText.setEnabled(true);
			FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
			mFrame.setEnabled(true);
			ImageView mPaperClip = (ImageView) _View.findViewById(R.id.imv_attachment);
			mPaperClip.setEnabled(true);
			FrameLayout mDisabler = (FrameLayout) _View.findViewById(R.id.flo_chat_disabler);
			mDisabler.setVisibility(View.GONE);
			FrameLayout mRegister = (FrameLayout) _View.findViewById(R.id.flo_chat_register);
			mRegister.setVisibility(View.GONE);

			// Enable Block Button
			FrameLayout mBlockFrame = (FrameLayout) _View.findViewById(R.id.flo_block);
			mBlockFrame.setEnabled(true);

			// Enable Follow Button
			FrameLayout mFollowFrame = (FrameLayout) _View.findViewById(R.id.flo_flag);
			mFollowFrame.setEnabled(true);

		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}

	}

	/**
	 * Locks the chat when AsyncLoadProfile reports the partner as deleted. Block, follow, the text
	 * field, the send button and the paperclip are disabled, and the disabler overlay shows the
	 * deleted-profile text.
	 */
	private void HandleDeletedUser()
	{
		// Disable Functions
		// Follow
		// Block

		try
		{
			// Disable Block Button
			FrameLayout mBlockFrame = (FrameLayout) _View.findViewById(R.id.flo_block);
			mBlockFrame.setEnabled(false);

			// Disable Follow Button
			FrameLayout mFollowFrame = (FrameLayout) _View.findViewById(R.id.flo_flag);
			mFollowFrame.setEnabled(false);

			// Disable Send Button
			TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			mEditText.setEnabled(false);
			FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
			mFrame.setEnabled(false);
			ImageView mPaperClip = (ImageView) _View.findViewById(R.id.imv_attachment);
			mPaperClip.setEnabled(false);

			TTFTextView mChatDisablerText = (TTFTextView) _View.findViewById(R.id.txv_chat_disabler);
			mChatDisablerText.setText(getResources().getString(R.string.chat_no_answer_possbile_deleted));
			FrameLayout mDisabler = (FrameLayout) _View.findViewById(R.id.flo_chat_disabler);
			mDisabler.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}

	}

	/**
	 * Disables block, follow and all input for the three hard-coded profile ids. Outside demo
	 * mode, the disabler overlay shows the no-answer text. In demo mode, the register overlay
	 * appears instead and its click opens registration.
	 */
	private void HandleSupportUser(boolean demoMode)
	{
		// Disable Functions
		// Follow
		// Block

		try
		{
			// Disable Block Button
			FrameLayout mBlockFrame = (FrameLayout) _View.findViewById(R.id.flo_block);
			mBlockFrame.setEnabled(false);

			// Disable Follow Button
			FrameLayout mFollowFrame = (FrameLayout) _View.findViewById(R.id.flo_flag);
			mFollowFrame.setEnabled(false);

			// Disable Send Button
			if (!demoMode)
			{
				TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
				mEditText.setEnabled(false);
				FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
				mFrame.setEnabled(false);

				ImageView mPaperClip = (ImageView) _View.findViewById(R.id.imv_attachment);
				mPaperClip.setEnabled(false);
				TTFTextView mChatDisablerText = (TTFTextView) _View.findViewById(R.id.txv_chat_disabler);
				mChatDisablerText.setText(getResources().getString(R.string.chat_no_answer_possbile));
				FrameLayout mDisabler = (FrameLayout) _View.findViewById(R.id.flo_chat_disabler);
				mDisabler.setVisibility(View.VISIBLE);
			}
			else
			{
				TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
				mEditText.setEnabled(false);
				FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
				mFrame.setEnabled(false);

				ImageView mPaperClip = (ImageView) _View.findViewById(R.id.imv_attachment);
				mPaperClip.setEnabled(false);
				
				// In demo mode offer the registration instead
				FrameLayout mDisabler = (FrameLayout) _View.findViewById(R.id.flo_chat_register);
				mDisabler.setVisibility(View.VISIBLE);
				mDisabler.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						// Users already waiting for activation go to the confirmation screen
						// instead of registering again; HandleDemo makes the same
						// "waitingForActivation" test.
						if(!CommonBase.AppSettings.getBoolean("waitingForActivation", false))
						{
							Intent mRegister = new Intent(_View.getContext(), Register.class); 
							_View.getContext().startActivity(mRegister);	
						}
						else
						{
							Intent mRegisterConfirm = new Intent(_View.getContext(), RegisterConfirm.class); 
							_View.getContext().startActivity(mRegisterConfirm);
						}
					}
				});
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}

	}

	/**
	 * Used when the partner id equals the own profile id. Nothing can be sent, blocked or
	 * followed, and the disabler overlay shows the no-answer text.
	 */
	private void HandleOwnUser()
	{
		// Disable Functions
		// Follow
		// Block
		// Send

		try
		{
			// Disable Send Button
			TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			mEditText.setEnabled(false);
			FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
			mFrame.setEnabled(false);

			ImageView mPaperClip = (ImageView) _View.findViewById(R.id.imv_attachment);
			mPaperClip.setEnabled(false);
			
			TTFTextView mChatDisablerText = (TTFTextView) _View.findViewById(R.id.txv_chat_disabler);
			mChatDisablerText.setText(getResources().getString(R.string.chat_no_answer_possbile));
			FrameLayout mDisabler = (FrameLayout) _View.findViewById(R.id.flo_chat_disabler);
			mDisabler.setVisibility(View.VISIBLE);
			

			// Disable Block Button
			FrameLayout mBlockFrame = (FrameLayout) _View.findViewById(R.id.flo_block);
			mBlockFrame.setEnabled(false);

			// Disable Follow Button
			FrameLayout mFollowFrame = (FrameLayout) _View.findViewById(R.id.flo_flag);
			mFollowFrame.setEnabled(false);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}

	}

	/**
	 * Blocks sending for an unregistered user. The overlay text tells whether activation is still
	 * pending, and a tap opens Register or RegisterConfirm to match.
	 */
	private void HandleDemo()
	{
		// Disable Functions
		// Chat

		try
		{

			// Disable Send Button
			TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			mEditText.setEnabled(false);
			FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
			mFrame.setEnabled(false);

			ImageView mPaperClip = (ImageView) _View.findViewById(R.id.imv_attachment);
			mPaperClip.setEnabled(false);
			
			TTFTextView mChatDisablerText = (TTFTextView) _View.findViewById(R.id.txv_chat_disabler);
			if (CommonBase.AppSettings.getBoolean("waitingForActivation", false))
			{
				mChatDisablerText.setText(getResources().getString(R.string.registration_waiting_confirmation_title));
			}
			else
			{
				mChatDisablerText.setText(getResources().getString(R.string.message_composer_needs_registration));
			}
			FrameLayout mDisabler = (FrameLayout) _View.findViewById(R.id.flo_chat_disabler);
			mDisabler.setBackgroundColor(Color.parseColor("#98d80556"));
			mDisabler.setVisibility(View.VISIBLE);
			mDisabler.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if(!CommonBase.AppSettings.getBoolean("waitingForActivation", false))
					{
						Intent mRegister = new Intent(_View.getContext(), Register.class); 
						_View.getContext().startActivity(mRegister);	
					}
					else
					{
						Intent mRegisterConfirm = new Intent(_View.getContext(), RegisterConfirm.class); 
						_View.getContext().startActivity(mRegisterConfirm);
					}
				}
			});
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}

	}

	/**
	 * Starts AsyncListItemLoader for the current partner. force bypasses the loading guard.
	 * scrolldown is passed as the second task parameter, the only one the loader reads; it decides
	 * whether the list jumps to the end or keeps its position.
	 */
	private void LoadItems(boolean addrequest, boolean force, boolean scrolldown)
	{
		try
		{
			// Enable function if loading is finished (and not by a loading) or
			// the parameter force is set
			if (!loading || force)
			{
				loading = true;
				// The host progress bar shows only for the first load, and only when the host is
				// exactly SlidingWrapper; the class comparison does not match subclasses.
				if (!_Loaded && getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).ShowProgressBar();
				}
				CommonBase.DebugLog("Messenger -> Chat", "LoadItems");

				AsyncListItemLoader _Loader = new AsyncListItemLoader(_ProfileId);
				// From API 11 the default AsyncTask executor is serial. The pool executor lets
				// this load run alongside the fragment's other tasks instead of waiting behind
				// them.
				if (android.os.Build.VERSION.SDK_INT >= 11)
				{
					_Loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addrequest, scrolldown);
				}
				else
				{
					_Loader.execute(addrequest, scrolldown);
				}
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}

	
	/**
	 * Opens the photo effects editor on CommonBase.NewUploadImage after turning it upright. When
	 * the user finishes, the result overwrites the file, the preview appears in flo_imv_attachment
	 * and the button switches to send. Nothing is sent until the user presses send, which goes
	 * through the photo branch of SendMessage.
	 */
	private void HandleUploadByRadium()
	{
		try
		{
			R1PhotoEffectsSDK manager = R1PhotoEffectsSDK.getManager();

			// The effects SDK is enabled and its packs are set up only when
			// CommonBase.PhotoeffectsInitialised is false.
			if (!CommonBase.PhotoeffectsInitialised)
			{
				manager.enable(getActivity().getApplicationContext(), getActivity().getResources().getString(
						R.string.radiumkey), getResources().getString(R.string.playstorekey), 0);

				String[] packsToInitialize =
				{ "filterpacks", "borderpacks", "textpacks", "drawpacks" };
				manager.setCustomTabs(packsToInitialize);

			}
			// The rotation from ImageUtils.getOrientation turns the scaled bitmap before editing.
			// With 90, a 4000x3000 image becomes 3000x4000, and the unrotated copy is recycled
			// once the rotated one exists.
			int rotation = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());
			Bitmap testImage1 = manager.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());

			// A null bitmap or a rotation of 0 skips the matrix step and passes the bitmap on
			// unchanged.
			if (testImage1 != null && rotation != 0)
			{
				Matrix mat = new Matrix();
				mat.postRotate(rotation);
				Bitmap correctBmp = Bitmap.createBitmap(testImage1, 0, 0, testImage1.getWidth(),
						testImage1.getHeight(), mat, true);
				testImage1.recycle();
				testImage1 = correctBmp;
			}

			manager.launchPhotoEffects(getActivity().getApplicationContext(), testImage1, true,
					new R1PhotoEffectsSDK.PhotoEffectsListener()
					{
						@Override
						public void onEffectsCanceled()
						{

						}

						@Override
						public void onEffectsComplete(final Bitmap output)
						{
							// We now get the finalImage (output), so we do
							// whatever we need..
							if (output != null)
							{
								try
								{
									// Compressing and writing happen off the UI thread. Each view
									// change goes back through runOnUiThread, because views may
									// only be touched there.
									Thread mThread = new Thread(new Runnable()
									{

										@Override
										public void run()
										{
											try
											{
												FileOutputStream out = new FileOutputStream(
														CommonBase.NewUploadImage);

												// JPEG at quality 100 overwrites the same file that
												// SendMessage later passes as "photo_local".
												output.compress(Bitmap.CompressFormat.JPEG, 100, out);
												out.close();
												_MessageImage = true;
												// ParamizedRunnable carries the edited bitmap as
												// Argument, so the preview shows exactly the image
												// just written.
												getActivity().runOnUiThread(new ParamizedRunnable(output)
												{

													@Override
													public void run()
													{
														FrameLayout mImageAttachment = (FrameLayout) _View
																.findViewById(R.id.flo_imv_attachment);
														mImageAttachment.setBackgroundDrawable(new BitmapDrawable(
																(Bitmap) Argument));
													}

												});
												getActivity().runOnUiThread(new Runnable()
												{

													@Override
													public void run()
													{
														try
														{
															BUTTON_MODE = BUTTON_MODE_SEND;
															FrameLayout mSendFrame = (FrameLayout) _View
																	.findViewById(R.id.flo_send);
															mSendFrame.setBackgroundColor(getActivity().getResources()
																	.getColor(R.color.sendbutton_active));
															TTFTextView mSendText = (TTFTextView) _View
																	.findViewById(R.id.txv_send);
															mSendText.setText(getResources().getString(R.string.send));
														}
														catch (Exception ex)
														{
															CommonBase.DebugLog("Chat", ex);
														}

													}
												});
											}
											catch (Exception ex)
											{
												CommonBase.DebugLog(null, ex);
											}
										}
									});
									mThread.start();
								}
								catch (Exception ex)
								{

									CommonBase.DebugLog("Picture", ex);
								}
							}
						}

					});

		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("HandleImageByRadium", ex);
		}
	}
	
	/**
	 * Handles the results of the attachment flows started with the ACTION_* request codes. Most
	 * branches either send at once through AppService.NotifyService on a new thread or stage an
	 * image in CommonBase.NewUploadImage for the send button. An exception that escapes a branch
	 * is logged by the outer catch and the result is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		try
		{
			switch (requestCode)
			{
			// A picked video is copied to a temp file and sent straight away with the current
			// text, without waiting for the send button.
			case ACTION_SELECT_VIDEO:
				if (resultCode == Activity.RESULT_OK)
				{
					TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
					final String msgText = mEditText.getText().toString();
					
					if (data != null)
					{
						
						Uri selectedVideo = data.getData();

						if (selectedVideo != null)
						{
							CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_VIDEO - Data Uri: "
									+ selectedVideo.toString());
							CommonBase.NewUploadImage = CommonBase.GetTempFile();
							// GetImagePath turns the content URI into a file path so the video can
							// be copied with CopyFile.
							CommonBase.CopyFile(new File(CommonBase.GetImagePath(getActivity(), selectedVideo)),
									CommonBase.NewUploadImage);
							
							if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
							{
								// 5242880 bytes is the upper bound. A 4,000,000-byte file is sent;
								// a 6,000,000-byte one only gets the too-big toast. The text field
								// is not cleared in this branch.
								if (CommonBase.NewUploadImage.length() < 5242880)
								{
									Thread mThread = new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											Bundle data = new Bundle();
											data.putString("type", "video");
											data.putString("recipient", _ProfileId);
											data.putString("text", msgText);
											data.putBoolean("gps", false);
											data.putString("video_local",
													CommonBase.NewUploadImage.getAbsolutePath());
											AppService.NotifyService(15, data);
										}
									});
									mThread.start();
								}
								else
								{
									Toast mToastText = Toast.makeText(
											_View.getContext(),
											_View.getResources().getString(
													R.string.setting_picture_choose_video_too_big), Toast.LENGTH_LONG);
									mToastText.show();
								}
								
							}
							
						}
					}
					
					
				}
			break;
			case ACTION_RECORD_VIDEO:
			
			break;
			// The text is taken, the field cleared and the panel hidden before resultCode is
			// checked, so a cancelled crop also loses the typed text. On success, a background
			// thread writes the bitmap to a new temp file and sends it as a photo message.
			case ACTION_CROP_NEW :
				try
				{
					// A new temp file replaces the one the image menu prepared.
					CommonBase.NewUploadImage = CommonBase.GetTempFile();

					// Handle ProgressBar
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					{
						((SlidingWrapper) getActivity()).ShowProgressBar();
					}
					// Clear message field
					
					TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
					// msgText is captured before the field is cleared; the thread below uses this
					// copy.
					final String msgText = mEditText.getText().toString();
					mEditText.setText("");

					// Hide Attachment Area
					tlo_attachments.startAnimation(makeAnimation(0, -180));
					imv_attachment.setImageResource(R.drawable.chat_paperclip);
					AttachmentVisible = false;


					if (resultCode == Activity.RESULT_OK)
					{

						// The returned extras must be non-null; without them nothing is written or
						// sent.
						final Bundle _Extras = data.getExtras();
						if (_Extras != null)
						{
	
							Thread mThread = new Thread(new Runnable()
							{

								@Override
								public void run()
								{
									try
									{
										// The file at Attachment_Photo wins over the "data"
										// parcelable. The parcelable is used only when the file
										// cannot be decoded.
										Bitmap btmp1 = _Extras.getParcelable("data");
										Bitmap btmp2 = BitmapFactory.decodeFile(Attachment_Photo.getPath(), null);
										Bitmap mCorrectBitmap = null;
										if (btmp2 != null)
											mCorrectBitmap = btmp2;
										else
											mCorrectBitmap = btmp1;

										CommonBase.DebugLog("Chat","Post Message Image Size: " + String.valueOf(mCorrectBitmap.getWidth()) + "/" + String.valueOf(mCorrectBitmap.getHeight()) );
										FileOutputStream out = new FileOutputStream(CommonBase.NewUploadImage);

										mCorrectBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
										out.close();

										// The written file is recorded through
										// AddPreviousChatImage before the send request is made.
										CommonBase.CurrentSync.AddPreviousChatImage(CommonBase.NewUploadImage.getAbsolutePath());

										Bundle data = new Bundle();
										data.putString("type", "photo");
										data.putString("recipient", _ProfileId);
										data.putString("text", msgText);
										data.putBoolean("gps", false);
										data.putString("photo_local", CommonBase.NewUploadImage.getAbsolutePath());
										AppService.NotifyService(15, data);

										getActivity().runOnUiThread(new Runnable()
										{

											@Override
											public void run()
											{
												if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
												{
													((SlidingWrapper) getActivity()).HideProgressBar();
												}
											}
										});
										// Both bitmaps are recycled only after compress and the
										// send request, since compress reads the pixels of one of
										// them.
										if (btmp1 != null)
											btmp1.recycle();

										if (btmp2 != null)
											btmp2.recycle();
											
										
									}
									catch (Exception ex)
									{
										CommonBase.DebugLog(null, ex);
									}
								}

							});
							mThread.start();
						}

					}
					else if (resultCode == 88)
					{
						// Result code 88 from the cropper shows an upload error and returns; the
						// cleanup above has already run by then.
						Toast mToastText = Toast.makeText(getActivity(),
								getActivity().getResources().getString(R.string.picture_upload_error), Toast.LENGTH_LONG);
						mToastText.show();
						return;
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
			break;
			// When the image viewer reports the picture as expired, the list is reloaded without
			// force (so the reload is skipped if one is running) and a dialog tells the user.
			case ACTION_DISPLAY_ATTACHMENT_IMAGE :
				if (resultCode == ChatAttachmentImage.RESULT_EXPIRED)
				{
					try
					{
						LoadItems(false, false, false);
						CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.picture_expired_title), getActivity().getResources().getString(
								R.string.picture_expired));
						mAlert.SetButtons(null, null, new CommonDialogButton(getActivity(), DialogButton.OKAY, DialogButtonPosition.CENTER));
						mAlert.Show();
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("Chat", "onActivityResult", ex);
					}
				}
			break;
			// A stamp is sent only when data came back and _Profile is known, because
			// SendStampMessage may read _Profile.mainLanguage. A "ProfileLanguage" extra from the
			// picker overrides that language.
			case ACTION_SELECT_STAMP :
				try
				{
					if(data != null)
					{
						if(_Profile != null)
						{
							String StampId = data.getStringExtra("StampId");
							if(data.hasExtra("ProfileLanguage"))
								SendStampMessage(StampId, data.getStringExtra("ProfileLanguage"));
							else
								SendStampMessage(StampId, null);
						}
					}
					
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
			break;
			// The recorded video's content URI is streamed into CommonBase.NewUploadImage, the mp4
			// temp file the video menu prepared. The video is sent only if that file exists
			// afterwards.
			case ACTION_TAKE_VIDEO :

				try
				{
					if (resultCode == Activity.RESULT_OK)
					{
						// Get the Uri of the selected file
						Uri uri = data.getData();

						try
						{
							InputStream in = getActivity().getContentResolver().openInputStream(uri);
							CommonBase.SaveStream(in, CommonBase.NewUploadImage);
						}
						catch (FileNotFoundException e)
						{
							e.printStackTrace();
						}

						if (CommonBase.NewUploadImage.exists())
						{
							TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
							// The text is read before the field is cleared a few lines down, so
							// the background thread sends what the user had typed.
							final String msgText = mEditText.getText().toString();
							Thread mThread = new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									Bundle data = new Bundle();
									data.putString("type", "video");
									data.putString("recipient", _ProfileId);
									data.putString("text", msgText);
									data.putBoolean("gps", false);
									data.putString("video_local", CommonBase.NewUploadImage.getAbsolutePath());
									AppService.NotifyService(15, data);
								}
							});
							mThread.start();
							
							mEditText.setText("");
							tlo_attachments.startAnimation(makeAnimation(0, -180));
							imv_attachment.setImageResource(R.drawable.chat_paperclip);
							AttachmentVisible = false;
						}
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
			break;
			case ACTION_DISPLAY_ATTACHMENT_AUDIO :

			break;
			case ACTION_DISPLAY_ATTACHMENT_GPS :

			break;
			// Sends a "default" message with gps set to true and the current text; the bundle
			// itself carries no coordinates.
			case ACTION_GET_GPS :
				try
				{
					// Handle Result
					if (resultCode == ChatAttachmentGPS.RESULT_SEND_POSITION)
					{
						TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
						final String msgText = mEditText.getText().toString();
						Thread mThread = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								Bundle data = new Bundle();
								data.putString("type", "default");
								data.putString("recipient", _ProfileId);
								data.putString("text", msgText);
								data.putBoolean("gps", true);
								AppService.NotifyService(15, data);
							}
						});
						mThread.start();
						
						mEditText.setText("");
						tlo_attachments.startAnimation(makeAnimation(0, -180));
						imv_attachment.setImageResource(R.drawable.chat_paperclip);
						AttachmentVisible = false;
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}

			break;
			// Activity.RESULT_OK is -1, so this branch needs the picker to return a positive code.
			// The path in the "image" extra becomes NewUploadImage and is staged for sending, not
			// sent.
			case ACTION_SELECT_PREVIOUS :
				
				if (resultCode > 0)
				{
					try
					{
						Bundle _Extras = data.getExtras();
						CommonBase.NewUploadImage = new File(_Extras.getString("image"));

						if (CommonBase.NewUploadImage.exists())
						{
							final TTFEditText mTextview = (TTFEditText) _View.findViewById(R.id.etx_message);
							_MessageImage = true;
							BUTTON_MODE = BUTTON_MODE_SEND;
							FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
							mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
							TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
							mSendText.setText(getResources().getString(R.string.send));
							FrameLayout mImageAttachment = (FrameLayout) _View.findViewById(R.id.flo_imv_attachment);

							// RGB_565 uses 2 bytes per pixel instead of 4, and dithering smooths
							// the reduced colours, which keeps the preview small in memory.
							BitmapFactory.Options bmpsize = new BitmapFactory.Options();
							bmpsize.inJustDecodeBounds = false;
							bmpsize.inPreferredConfig = Bitmap.Config.RGB_565;
							bmpsize.outHeight = CommonBase.DisplayPixel(40);
							bmpsize.outWidth = CommonBase.DisplayPixel(40);
							bmpsize.inDither = true;
							
							// The decoded image becomes the background of the attachment frame as
							// a preview.
							mImageAttachment.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(),
									BitmapFactory.decodeFile(CommonBase.NewUploadImage.getAbsolutePath(), bmpsize)));

							// Hide Attachment Area
							tlo_attachments.startAnimation(makeAnimation(0, -180));
							imv_attachment.setImageResource(R.drawable.chat_paperclip);
							AttachmentVisible = false;
						}
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog(null, ex);
					}
				}
				
				
			break;
			// A picked gallery image is copied into a fresh temp file and then opened in the
			// effects editor; sending waits for the send button.
			case ACTION_SELECT_PICTURE :
				try
				{
					if (resultCode == Activity.RESULT_OK)
					{
						if (data != null)
						{
							Uri selectedImage = data.getData();

							if (selectedImage != null)
							{
								CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: "
										+ selectedImage.toString());
								// Each pick gets a fresh temp file, replacing the one the menu
								// prepared.
								CommonBase.NewUploadImage = CommonBase.GetTempFile();
								// URIs whose text contains this storage authority are read as a
								// stream and re-encoded as PNG, since there is no file path to
								// copy. Other URIs are copied by their resolved path.
								if (selectedImage.toString().contains("com.google.android.apps.docs.storage"))
								{
									InputStream input = getActivity().getContentResolver().openInputStream(selectedImage);
									if (input != null)
									{
										FileOutputStream out = new FileOutputStream(CommonBase.NewUploadImage);
										Bitmap inboundBitmap = BitmapFactory.decodeStream(input);
										inboundBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
										out.close();
										input.close();
										inboundBitmap.recycle();
									}
								}
								else
								{
									CommonBase.CopyFile(new File(CommonBase.GetImagePath(getActivity(), selectedImage)),
											CommonBase.NewUploadImage);
								}
								// Only a file that exists afterwards reaches the editor. A failed
								// copy ends the flow without a message.
								if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
								{
									HandleUploadByRadium();	
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
			break;
			// Audio recorded into Attachment_Audio is sent as raw bytes under "audio". If that
			// file is missing, the path of the returned URI is used instead. The panel is hidden
			// whether or not anything was sent.
			case ACTION_TAKE_AUDIO :

				if (!Attachment_Audio.exists())
				{
					Uri mUri = data.getData();
					Attachment_Audio = new File(mUri.getPath());
				}
				if (Attachment_Audio.exists())
				{
					TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
					final String msgText = mEditText.getText().toString();
					Thread mThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							Bundle data = new Bundle();
							data.putString("type", "audio");
							data.putString("recipient", _ProfileId);
							data.putString("text", msgText);
							data.putBoolean("gps", false);
							data.putByteArray("audio", CommonBase.ReadFile(Attachment_Audio));
							AppService.NotifyService(15, data);
						}
					});
					mThread.start();
				}
				// Hide Attachment Area

				tlo_attachments.startAnimation(makeAnimation(0, -180));
				imv_attachment.setImageResource(R.drawable.chat_paperclip);
				AttachmentVisible = false;

			break;
			// Camera result. A returned bitmap without a URI is written as PNG to NewUploadImage.
			// A URI is resolved through the MediaStore DATA column, falling back to the URI's own
			// path. The file then goes to the effects editor if it exists.
			case ACTION_TAKE_PICTURE :
				try
				{
					if (resultCode == Activity.RESULT_OK)
					{
						if (data != null)
						{
							Uri selectedImage = data.getData();
							// With no URI, the camera passed only the bitmap in the "data" extra.
							if (selectedImage == null)
							{
								// Get image from direct Camera
								Bitmap mPhoto = (Bitmap) data.getExtras().get("data");
								FileOutputStream out = new FileOutputStream(CommonBase.NewUploadImage);
								mPhoto.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
								mPhoto.recycle();
							}
							else
							{
								// Meta Info of Image
								Cursor mCursor = getActivity().getContentResolver().query(selectedImage,
										new String[]
										{ android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);

								if (mCursor != null)
								{
									// Got image from a known source
									String imageFilePath;
									// finally closes the cursor even when moveToFirst or getString
									// fails.
									try
									{
										mCursor.moveToFirst();
										// The picture to get
										imageFilePath = mCursor.getString(0);
									}
									finally
									{
										mCursor.close();
									}
									CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
								}
								else
								{
									// No media entry, fall back to the path of the uri
									if (CommonBase.NewUploadImage == null || !CommonBase.NewUploadImage.exists())
									{
										// The URI path is copied only when the target file does
										// not exist yet.
										CommonBase.CopyFile(new File(selectedImage.getPath()), CommonBase.NewUploadImage);
									}
								}
							}
						}
						CommonBase.DisableWarmstartDetection = true;
						CommonBase.DebugLog("MyProfileImagesGrid",
								"onActivityResult - ACTION_TAKE_PICTURE - calling crop");
						if(CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
						{
							HandleUploadByRadium();
						}
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
			break;
			default :
			break;
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", "onActivityResult", ex);
		}
	}

	// When creating a context menu in the open chat screen user should be able
	// to delete a message.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only long presses on the message list get the delete menu; item 0 is yes and item 1 is
		// no.
		if (v.getId() == R.id.lst_messages)
		{
			// targetView is the row view whose tag getView set to its ChatViewHolder; the message
			// identifier is read from that holder.
			final AdapterView.AdapterContextMenuInfo currentMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(getResources().getString(R.string.should_delete_msg));
			MenuItem mMenuItemYes = menu.add(0, 0, 0, getResources().getString(R.string.yes));
			MenuItem mMenuItemNo = menu.add(0, 1, 1, getResources().getString(R.string.no));
			mMenuItemYes.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{

				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
						ChatViewHolder cv = (ChatViewHolder) currentMenuInfo.targetView.getTag();
						String ms = cv.Message.get("identifier").toString();
						AsyncDeleteMessage task = new AsyncDeleteMessage();
						task.execute(ms);
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("Chat", ex);
					}
					// Returning true consumes the click here, so onContextItemSelected is not
					// invoked for this item.
					return true;
				}
			});

			mMenuItemNo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{

				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					return true;
				}
			});

		}
	}

	/**
	 * Second path for the same menu. Item 0 would be deleted here too, but the yes item's own
	 * listener consumes the click first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle a item of the context menu
		try
		{
			AdapterView.AdapterContextMenuInfo currentMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			ChatViewHolder cv = (ChatViewHolder) currentMenuInfo.targetView.getTag();

			// In case "Yes"..delete
			if (item.getItemId() == 0)
			{
				String ms = cv.Message.get("identifier").toString();
				AsyncDeleteMessage task = new AsyncDeleteMessage();
				task.execute(ms);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
		return true;
	}

	/**
	 * Converts dp to pixels with rounding. At density 2.0, 180 dp gives 180*2+0.5 = 360.5, cast to
	 * 360. -180 dp gives -359.5, which the cast truncates toward zero to -359.
	 */
	private int dipsToPixels(int dips)
	{
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}

	/**
	 * Requires the view's layout params to be MarginLayoutParams; requestLayout makes the new
	 * margin take effect.
	 */
	private void setBottomMargin(View view, int bottomMarginInDips)
	{
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		layoutParams.bottomMargin = dipsToPixels(bottomMarginInDips);
		view.requestLayout();
	}

	/**
	 * Asks for confirmation only when the field holds text; both dialog buttons just dismiss, so
	 * nothing else changes.
	 */
	private void ExitConfirm()
	{
		try
		{
			TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			if (mEditText.getText() == null || mEditText.getText().toString().equals(""))
			{
				
			}
			else
			{
				FragmentManager fm = getFragmentManager();
				CommonDialogFragment cf = new CommonDialogFragment(getResources().getString(
						R.string.new_recording_delete_recording_title), 0, getResources().getString(R.string.cancel)
						+ "?");
				cf.setOnButtonYesListener(new CommonDialogFragment.ButtonListener()
				{

					@Override
					public void onClicked(DialogFragment d)
					{
						d.dismiss();

					}

				});

				cf.setOnButtonNoListener(new CommonDialogFragment.ButtonListener()
				{

					@Override
					public void onClicked(DialogFragment d)
					{
						d.dismiss();
					}

				});
				cf.show(fm, "fragment_common");
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}

	}

	/**
	 * Builds the 250 ms slide for tlo_attachments. The Y offset is dips(lower - higher). The end
	 * listener clears the animation and makes higher the real bottom margin, so the panel stays
	 * where the animation ended. Hiding uses (0, -180): slide 180 dp down, then a margin of -180
	 * dp. Showing uses (-180, 0): slide 180 dp up, then a margin of 0.
	 */
	private TranslateAnimation makeAnimation(int lower, int higher)
	{
		final int fromMargin = lower;
		final int toMargin = higher;
		TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, dipsToPixels(fromMargin - toMargin));
		mAnimation.setDuration(250);
		mAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The listener acts on tlo_attachments whatever view the animation was started on.
				tlo_attachments.clearAnimation();
				setBottomMargin(tlo_attachments, toMargin);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

		});

		return mAnimation;
	}

	/**
	 * Switches an already built chat to another partner. Unlike the constructor, it turns a
	 * missing "profileId" or "profileNick" into "", but "REFERENCE" is still required. It empties
	 * the list, closes the panel, resets the button mode, and reapplies the partner-type handling,
	 * header, avatar and title. Loading the new messages is left to the next onShow, NotifyMe or
	 * onFirstShow.
	 */
	public void SetProfile(HashMap<String, Object> arguments)
	{
		try
		{
			_Loaded = false;
			_ActivityReference = arguments.get("REFERENCE").toString();
			_ProfileId = arguments.get("profileId") != null ? arguments.get("profileId").toString() : "";
			_ProfileNick = arguments.get("profileNick") != null ? arguments.get("profileNick").toString() : "";
			_ProfilePayloads = arguments.get("profilePayloads") != null ? arguments.get("profilePayloads").toString() : "";
			_EditOnStart = arguments.containsKey("EDITMODE");
			if (_ActivityReference != null && _ActivityReference.equals("PublicWallComments"))
			{
				_CommentMessageId = arguments.get("messageId").toString();
				_CommentSenderId = arguments.get("originalSenderId").toString();
				_CommentMessage = (FenvebexMessage) arguments.get("FenvebexMessage");
			}
			// A passed FenvebexCustomer is used as is. Otherwise the cached profile is looked up by
			// id.
			if (arguments.containsKey("FenvebexCustomer"))
			{
				_Profile = (FenvebexCustomer) arguments.get("FenvebexCustomer");
			}
			else
			{
				_Profile = ProfileCache.GetProfile(_ProfileId, true, false);
			}
			if (_ActivityReference.equals("C2DM"))
			{

			}

			// Empty Items
			adapter.setList(new ArrayList());
			// Replacing the rows with a new empty list removes the previous partner's messages at
			// once, before the next load delivers the new ones.
			adapter.notifyDataSetChanged();

			// Hide the Attachment Area in case it is opened
			if (AttachmentVisible)
			{
				// Only an open panel is slid down, since the hide slide assumes a starting margin
				// of 0.
				tlo_attachments.startAnimation(makeAnimation(0, -180));
				imv_attachment.setImageResource(R.drawable.chat_paperclip);
				AttachmentVisible = false;
			}

			
			TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			// Edit mode puts the button in cancel mode with the inactive colour; otherwise it
			// shows the stamp label. This matches what onCreateView sets initially.
			if (_EditOnStart)
			{
				mEditText.requestFocus();

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0);

				// Change button mode
				BUTTON_MODE = BUTTON_MODE_CANCEL;
				FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
				mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
				TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
				mSendText.setText(getResources().getString(R.string.cancel));
			}
			else
			{
				mEditText.clearFocus();
	
				BUTTON_MODE = BUTTON_MODE_STAMP;
				FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
				mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
				TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
				mSendText.setText(getResources().getString(R.string.profile_stamp));
			}

			// Settings for official users
			FrameLayout mBlockFrame = (FrameLayout) _View.findViewById(R.id.flo_block);
			FrameLayout mFollowFrame = (FrameLayout) _View.findViewById(R.id.flo_flag);
			
			// The three hard-coded ids route to HandleSupportUser using the "obderixDemoMode"
			// setting. onCreateView and onShow make the same test, and all three must change
			// together.
			if (_ProfileId != null
					&& (_ProfileId.equals("56788") || _ProfileId.equals("111762") || _ProfileId
							.equals("130452")))
			{
				HandleSupportUser(CommonBase.AppSettings.getBoolean("obderixDemoMode", false));
			}
			else if (_ProfileId != null && _ProfileId.equals(CommonBase.MyProfile.identifier))
			{
				HandleOwnUser();
			}
			else
			{
				HandleNormalUser();
			}


			// The online icon is updated here only when a profile object is at hand;
			// AsyncLoadProfile repeats this after the next load.
			if (_Profile != null)
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).SetActionBarOnlineIcon("Chat", true, _Profile.GetLastActivityIcon(getActivity()));
				}

			}

			// The header built in onCreateView is kept in a field, as the list detaches it while
			// it is scrolled out of view.
			FrameLayout mNeedPrimeHeader = _NeedPrimeHeader;
			if (CommonBase.CurrentSync.AccountDoesntHasPrimeAndIsOlderThanLimit())
			{
				// The header shows only when the account condition holds, the partner has older
				// chat messages, and the partner is none of the three hard-coded ids. INVISIBLE
				// rather than GONE keeps its space in the list.
				mNeedPrimeHeader.setVisibility( CommonBase.CurrentSync.HasChatOlderMessages(_ProfileId) && !_ProfileId.equals("56788") && !_ProfileId.equals("111762") && !_ProfileId.equals("130452") ? View.VISIBLE : View.INVISIBLE);
			}
			else
				mNeedPrimeHeader.setVisibility(View.INVISIBLE);
			
			ImageView mImageView = (ImageView) _View.findViewById(R.id.imv_profile);
			CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, null, 0, "imagethumb"),
					mImageView);

			// Notifies the service with action 14 and the partner id; onCreateView and onShow send
			// the same notification.
			AppService.NotifyService(14, _ProfileId);

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).SetTitle("Chat", _ProfileNick != null && !_ProfileNick.equals("") ? _ProfileNick : "");
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);

		}

	}

	public void LoadConversation(HashMap<String, Object> arguments)
	{
	}

	
	/**
	 * Inflates the chat layout and wires every control: menu entries, attachment buttons and
	 * menus, the paperclip, the message list with its header and adapter, the text field's focus
	 * and text listeners, and the send button. The partner fields must be set before it runs,
	 * because the images entry, header, partner-type handling, avatar and title read them here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle bundle)
	{

		_View = inflator.inflate(R.layout.chat, container, false);

		tlo_attachments = (TableLayout) _View.findViewById(R.id.tlo_attachment);

		// Menue Block

		FrameLayout mBlock = (FrameLayout) _View.findViewById(R.id.flo_block);
		// Initial block handler. AsyncLoadProfile later replaces it with one whose dialog matches
		// the current block flag.
		mBlock.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_title_flag_add_block), getActivity().getResources().getString(
						R.string.alert_msg_flag_add_block));
				mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
				mAlert.setOnButtonListener(new ButtonListener()
				{

					@Override
					public void onClicked(Dialog d, CommonDialogButton b)
					{
						if (b.Type == DialogButton.NO)
						{
							d.dismiss();
						}
						else
						{
							AsyncFlag task = new AsyncFlag();
							task.execute("block");
							d.dismiss();
						}
					}
				});
				mAlert.Show();
			}
		});
		// Menue Profile

		FrameLayout mOpenImages = (FrameLayout) _View.findViewById(R.id.flo_openimages);
		mOpenImages.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent mIntent = new Intent(_View.getContext(), ProfileImages.class);
				mIntent.putExtra("REFERENCE", "Chat.class");
				mIntent.putExtra("profileId", _ProfileId);
				mIntent.putExtra("profileNick", _ProfileNick);
				mIntent.putExtra("payload", _Profile != null ? _Profile.payload : _ProfilePayloads);
				_View.getContext().startActivity(mIntent);
			}
		});

		// The images entry and its separator appear only when there is a non-empty payload, either
		// on the profile object or in the passed payload string.
		if ((_Profile != null && !_Profile.payload.equals("")) || (_ProfilePayloads != null && !_ProfilePayloads.equals("")))
		{
			mOpenImages.setVisibility(View.VISIBLE);
			((ImageView) _View.findViewById(R.id.imv_sep_openimages)).setVisibility(View.VISIBLE);
		}
		else
		{
			mOpenImages.setVisibility(View.GONE);
			((ImageView) _View.findViewById(R.id.imv_sep_openimages)).setVisibility(View.GONE);
		}

		FrameLayout mOpenProfile = (FrameLayout) _View.findViewById(R.id.flo_openprofile);
		// Opens the full profile; the profile object is passed along only when it is known.
		mOpenProfile.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent mIntent = new Intent(_View.getContext(), ProfileHost.class);
				mIntent.putExtra("REFERENCE", "Chat.class");
				mIntent.putExtra("profileId", _ProfileId);
				mIntent.putExtra("profileNick", _ProfileNick);
				mIntent.putExtra("profilePayloads", _Profile != null ? _Profile.payload : _ProfilePayloads);
				mIntent.putExtra("position", "0");
				mIntent.putExtra("source", "chat");
				if (_Profile != null)
				{
					mIntent.putExtra("FenvebexCustomer", _Profile);
				}
				_View.getContext().startActivity(mIntent);
			}
		});

		// Menue Flag

		FrameLayout mFlag = (FrameLayout) _View.findViewById(R.id.flo_flag);
		// Toggles follow; AsyncFlag decides from the current flags whether this adds or removes
		// it.
		mFlag.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AsyncFlag task = new AsyncFlag();
				task.execute("follow");
			}
		});

		// Button Attachment Stamp

		FrameLayout mBtnAttStamp = (FrameLayout) _View.findViewById(R.id.flo_att_stamp);
		mBtnAttStamp.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(_View.getContext(), ChatAttachmentStamp.class);
				// The stamp picker receives the partner id and main language; the result comes
				// back as ACTION_SELECT_STAMP.
				intent.putExtra("profileId", _Profile != null ? _Profile.identifier : _ProfileId);
				intent.putExtra("language", _Profile != null && _Profile.mainLanguage != null ? _Profile.mainLanguage : null);
				getActivity().startActivityForResult(intent, ACTION_SELECT_STAMP);
			}
		});

		// Button Attachment Adress

		FrameLayout mBtnAttGPS = (FrameLayout) _View.findViewById(R.id.flo_att_gps);
		mBtnAttGPS.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent(_View.getContext(), ChatAttachmentGPS.class);
					getActivity().startActivityForResult(intent, ACTION_GET_GPS);
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "Pressed on attach Gps", ex);
				}
			}
		});

		// Button Attachment Image

		FrameLayout mBtnAttImg = (FrameLayout) _View.findViewById(R.id.flo_att_img);
		// The static dialog is read at click time. By then it has been assigned further down in
		// onCreateView, even though this listener is set earlier.
		mBtnAttImg.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				_ImageAttachmentAlert.show();
			}
		});
		// Button Attachment Video

		FrameLayout mBtnAttVideo = (FrameLayout) _View.findViewById(R.id.flo_att_video);
		mBtnAttVideo.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				_VideoAttachmentAlert.show();
			}
		});

		// Image attachment menu

		CharSequence[] _MenuPointsimage =
		{ getResources().getString(R.string.setting_picture_take),
				getResources().getString(R.string.setting_picture_choose),
				getResources().getString(R.string.setting_picture_recent) };
		AlertDialog.Builder builderimage = new AlertDialog.Builder(_View.getContext());
		builderimage.setTitle(getResources().getString(R.string.setting_picture_title_messages));

		// Image menu items: 0 takes a photo with the camera, 1 picks one from a gallery chooser, 2
		// opens recently sent images. Items 0 and 1 first prepare Attachment_Photo and
		// NewUploadImage as files writable by everyone. If NewUploadImage could not be created,
		// they show an error dialog instead.
		builderimage.setItems(_MenuPointsimage, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0 :
					Attachment_Photo = CommonBase.GetTempFile();
					if (Attachment_Photo != null) Attachment_Photo.setWritable(true, false);
					// NewUploadImage is the file that onActivityResult fills for
					// ACTION_TAKE_PICTURE and ACTION_SELECT_PICTURE, and that HandleUploadByRadium
					// edits.
					CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
					if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);
					
					Intent iPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (CommonBase.NewUploadImage == null)
					{
						CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(
								R.string.recording_cannot_attach_image));
						mAlert.SetButtons(null, null, new CommonDialogButton(getActivity(), DialogButton.OKAY, DialogButtonPosition.CENTER));
						mAlert.Show();
					}
					else
					{
						getActivity().startActivityForResult(iPhoto, ACTION_TAKE_PICTURE);
					}

				break;
				case 1 :
					Attachment_Photo = CommonBase.GetTempFile();
					if (Attachment_Photo != null) Attachment_Photo.setWritable(true, false);
					CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
					if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);
					
					if (CommonBase.NewUploadImage == null)
					{
						CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(
								R.string.recording_cannot_attach_image));
						mAlert.SetButtons(null, null, new CommonDialogButton(getActivity(), DialogButton.OKAY, DialogButtonPosition.CENTER));
						mAlert.Show();
					}
					else
					{
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"),
								ACTION_SELECT_PICTURE);
					}
				break;
				case 2 :
					Intent intentRecentImages = new Intent(_View.getContext(), ChatPreviousImages.class);
					// This entry opens the screen with mode "1" and its choice returns as
					// ACTION_SELECT_PREVIOUS. The action bar opens the same screen with mode "2".
					intentRecentImages.putExtra("mode", "1");
					intentRecentImages.putExtra("profileid", _ProfileId);
					getActivity().startActivityForResult(intentRecentImages, ACTION_SELECT_PREVIOUS);

				break;
				}
				// Each choice closes the menu, and the started activity continues the flow.
				dialog.cancel();
			}
		});
		_ImageAttachmentAlert = builderimage.create();
		
		//Video Button
		
		CharSequence[] _MenuPointsvideo =
		{ getResources().getString(R.string.setting_picture_take_video),
				getResources().getString(R.string.setting_picture_choose_video) };
		AlertDialog.Builder builderimage3 = new AlertDialog.Builder(_View.getContext());
		builderimage3.setTitle(getResources().getString(R.string.setting_picture_take_video));

		// Video menu: 0 records with the camera, limited to 60 seconds at quality 0, the lower of
		// the two standard values; 1 picks a video file. Both prepare an mp4 temp file in
		// NewUploadImage first.
		builderimage3.setItems(_MenuPointsvideo, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0 :
					CommonBase.NewUploadImage = CommonBase.GetTempFile("mp4");
					if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);

					Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
					takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					// Without a temp file or an app that can capture video, nothing happens and no message is shown.
					if (CommonBase.NewUploadImage != null && takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null)
					{
						getActivity().startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
					}

				break;
				case 1 :
					CommonBase.NewUploadImage = CommonBase.GetTempFile("mp4");
					if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);
					
					if (CommonBase.NewUploadImage == null)
					{
						CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(
								R.string.recording_cannot_attach_image));
						mAlert.SetButtons(null, null, new CommonDialogButton(getActivity(), DialogButton.OKAY, DialogButtonPosition.CENTER));
						mAlert.Show();
					}
					else
					{
						Intent intent = new Intent();
						intent.setType("video/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						getActivity().startActivityForResult(Intent.createChooser(intent, "Select Video"),
								ACTION_SELECT_VIDEO);
					}
				break;
				
				}
				dialog.cancel();
			}
		});
		_VideoAttachmentAlert = builderimage3.create();
		
		// Button Attachment mAttachment
		imv_attachment = (ImageView) _View.findViewById(R.id.imv_attachment);
		// With an image attached, a tap first asks whether to remove it. The same tap also toggles
		// the panel, so the dialog and the slide happen together.
		imv_attachment.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (_MessageImage)
				{

					CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.new_recording_delete_recording_title), getActivity().getResources().getString(
							R.string.alert_remove_picture_message));
					mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
					mAlert.setOnButtonListener(new ButtonListener()
					{

						@Override
						public void onClicked(Dialog d, CommonDialogButton b)
						{
							if (b.Type == DialogButton.NO)
							{
								d.dismiss();
							}
							else
							{
								// Removing the image clears the flag, drops NewUploadImage and
								// removes the preview. The button label stays as it was until the
								// next focus or text change.
								_MessageImage = false;
								CommonBase.NewUploadImage = null;								
								FrameLayout mImageAttachment = (FrameLayout) _View.findViewById(R.id.flo_imv_attachment);
								mImageAttachment.setBackgroundColor(Color.TRANSPARENT);
								d.dismiss();
							}
						}
					});
					mAlert.Show();
				}
				ImageView mPaperClip = (ImageView) _View.findViewById(R.id.imv_attachment);
				if (AttachmentVisible)
				{
					tlo_attachments.startAnimation(makeAnimation(0, -180));
					mPaperClip.setImageResource(R.drawable.chat_paperclip);
					AttachmentVisible = false;
				}
				else
				{
					tlo_attachments.startAnimation(makeAnimation(-180, 0));
					mPaperClip.setImageResource(R.drawable.header_button_delete);
					AttachmentVisible = true;
				}
			}
		});

		// One adapter is created per view; its thread pool is shut down in onDestroyView.
		adapter = new ListAdapter(getActivity(), _View.getContext());

		list_main = (ListView) _View.findViewById(R.id.lst_messages);

		list_main.setDivider(null);
		list_main.setDividerHeight(0);

		// Any touch on the list hides the keyboard. Returning false lets the list still scroll and
		// handle long presses.
		list_main.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				InputMethodManager imm = (InputMethodManager) _View.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				return false;
			}
		});

		list_main.setClickable(true);
		registerForContextMenu(list_main);
		// Always-scroll transcript mode keeps the newest row visible when rows are added. Stacking
		// from the bottom puts a short chat at the bottom of the screen.
		list_main.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		list_main.setStackFromBottom(true);

		// Header hinting at older messages that need prime
		FrameLayout flo_header = new FrameLayout(_View.getContext());
		// The header is CommonBase.DisplayPixel(80) high with DisplayPixel(5) padding. In the row
		// inside it, a weight sum of 10 gives the image 3 parts and the text 7, that is 30 and 70
		// percent of the width.
		flo_header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(80)));
		flo_header.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
		LinearLayout llo_needprime = new LinearLayout(_View.getContext());
		llo_needprime.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(70)));
		llo_needprime.setOrientation(LinearLayout.HORIZONTAL);
		llo_needprime.setWeightSum(10);
		ImageView imv_needprime = new ImageView(_View.getContext());
		imv_needprime.setLayoutParams(new LinearLayout.LayoutParams(0, CommonBase.DisplayPixel(70)));
		((LinearLayout.LayoutParams) imv_needprime.getLayoutParams()).weight = 3;
		imv_needprime.setImageResource(R.drawable.chat_support_prime);
		imv_needprime.setScaleType(ScaleType.CENTER_INSIDE);
		llo_needprime.addView(imv_needprime);
		TextView txv_header = new TextView(_View.getContext());
		txv_header.setText(getActivity().getResources().getString(R.string.chat_need_prime));
		txv_header.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams) txv_header.getLayoutParams()).weight = 7;
		txv_header.setGravity(Gravity.LEFT);
		llo_needprime.addView(txv_header);
		flo_header.setTag(5555);
		_NeedPrimeHeader = flo_header;
		flo_header.addView(llo_needprime);
		flo_header.setVisibility(View.INVISIBLE);
		// The header is added before setAdapter below, which Android versions before 4.4 require.
		// As a header it takes list position 0, so message rows start at position 1.
		list_main.addHeaderView(flo_header);

		// Same visibility rule as in SetProfile; both must stay in step.
		if (CommonBase.CurrentSync.AccountDoesntHasPrimeAndIsOlderThanLimit())
		{
			flo_header.setVisibility( CommonBase.CurrentSync.HasChatOlderMessages(_ProfileId) && !_ProfileId.equals("56788") && !_ProfileId.equals("111762") && !_ProfileId.equals("130452") ? View.VISIBLE : View.INVISIBLE);	
		}
		else
			flo_header.setVisibility(View.INVISIBLE);
		
		flo_header.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					HashMap<String, Object> arguments = new HashMap<String, Object>();
					arguments.put("MODE", "PRIME");
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					{
						((SlidingWrapper) getActivity()).LoadContent("Goodies", arguments);
					}

				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", ex);
				}

			}
		});
		
		list_main.setAdapter(adapter);
		// Placeholder avatars until AsyncLoadProfile downloads the real thumbnails.
		Bitmap mDefaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
		_ProfileImage = mDefaultImage;
		_MyProfileImage = mDefaultImage;

		// Decides which controls the partner allows, with the same three-way test as SetProfile
		// and onShow.
		if (_ProfileId != null
				&& (_ProfileId.equals("56788") || _ProfileId.equals("111762") || _ProfileId
						.equals("130452")))
		{
			HandleSupportUser(CommonBase.AppSettings.getBoolean("obderixDemoMode", false));
		}
		else if (_ProfileId != null && _ProfileId.equals(CommonBase.MyProfile.identifier))
		{
			HandleOwnUser();
		}
		else
		{
			HandleNormalUser();
		}

		ImageView mImageView = (ImageView) _View.findViewById(R.id.imv_profile);
		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, null, 0, "imagethumb"),
				mImageView);

		((SlidingWrapper) CommonBase.SlideWrapper).SetTitle("Chat", _ProfileNick != null && !_ProfileNick.equals("") ? _ProfileNick : "");

		// Send Button Functionality
		TTFEditText mTextview = (TTFEditText) _View.findViewById(R.id.etx_message);
		mTextview.setMaxTextSize(2000);
		mTextview.setOnEditorActionListener(new DoneOnEditorActionListener());
		// Focus decides the button mode. Gaining focus shows the keyboard and picks cancel for an
		// empty field or send for text. Losing focus picks send when an image is attached and
		// stamp otherwise.
		mTextview.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					final TTFEditText mTextview = (TTFEditText) _View.findViewById(R.id.etx_message);
					final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(mTextview, InputMethodManager.SHOW_IMPLICIT);

					if (((TTFEditText) v).getText() == null || ((TTFEditText) v).getText().toString().equals(""))
					{
						// Use a Cancel Button
						BUTTON_MODE = BUTTON_MODE_CANCEL;
						FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
						mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
						TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
						mSendText.setText(getResources().getString(R.string.cancel));
					}
					else
					{
						// use a Send Button
						BUTTON_MODE = BUTTON_MODE_SEND;
						FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
						mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
						TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
						mSendText.setText(getResources().getString(R.string.send));
					}
				}
				else
				{
					if (_MessageImage)
					{
						// use a Send Button
						BUTTON_MODE = BUTTON_MODE_SEND;
						FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
						mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
						TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
						mSendText.setText(getResources().getString(R.string.send));
					}
					else
					{
						BUTTON_MODE = BUTTON_MODE_STAMP;
						FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
						mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
						TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
						mSendText.setText(getResources().getString(R.string.profile_stamp));
					}
				}
			}

		});

		// Each edit recomputes the mode: any text means send, no text with an image still means
		// send, and no text without an image means stamp. The watcher never selects cancel, so
		// emptying a focused field shows the stamp label.
		mTextview.addTextChangedListener(new TextWatcher()
		{
		    public void afterTextChanged(final Editable s)
		    {
				final EditText mTextview = (TTFEditText) _View.findViewById(R.id.etx_message);
		        if(mTextview.getText().toString().length() > 0)
		    	{
		    		BUTTON_MODE = BUTTON_MODE_SEND;
					FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
					mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
					TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
					mSendText.setText(getResources().getString(R.string.send));
		    	}
		    	else if(_MessageImage)
		    	{
		    		BUTTON_MODE = BUTTON_MODE_SEND;
		    		FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
					mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
					TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
					mSendText.setText(getResources().getString(R.string.send));
		    	}
		    	else
		    	{
					BUTTON_MODE = BUTTON_MODE_STAMP;
					FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
					mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
					TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
					mSendText.setText(getResources().getString(R.string.profile_stamp));
		    	}
		    }

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		
		TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
		// Sets the initial button mode. The same focus handling repeats after the send listener is
		// set, that time with toggleSoftInput.
		if(_EditOnStart)
		{
			mTextview.requestFocus();
			final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			mgr.showSoftInput(mTextview, InputMethodManager.SHOW_IMPLICIT);

			// Change button mode
			BUTTON_MODE = BUTTON_MODE_CANCEL;
			FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
			mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
			mSendText.setText(getResources().getString(R.string.cancel));
		}
		else
		{
			mTextview.clearFocus();
			BUTTON_MODE = BUTTON_MODE_STAMP;
			FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
			mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
			mSendText.setText(getResources().getString(R.string.profile_stamp));
		}
		
		

		FrameLayout mButtonSend = (FrameLayout) _View.findViewById(R.id.flo_send);
		// Dispatches on BUTTON_MODE: stamp mode opens the stamp picker, and the other modes hand
		// text and images to SendMessage. For an attached image, the user chooses between a normal
		// send and a deleteMe send.
		mButtonSend.setOnClickListener(new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if( BUTTON_MODE == BUTTON_MODE_STAMP)
				{
					Intent intent = new Intent(_View.getContext(), ChatAttachmentStamp.class);
					intent.putExtra("profileId", _Profile != null ? _Profile.identifier : _ProfileId);
					intent.putExtra("language", _Profile != null && _Profile.mainLanguage != null ? _Profile.mainLanguage : null);
					getActivity().startActivityForResult(intent, ACTION_SELECT_STAMP);
				}
				else
				{
					if(_MessageImage)
					{
						String strText = "";
						String strButton = "";
						// Prime users always get the choice. Others get it while
						// "deleteMeTrialCount" (default 3) is above 0, with the remaining count
						// filled into the text. At 0 or below, the image is sent without deleteMe
						// and without a dialog.
						if(CommonBase.HasPrime())
						{
							strText = getActivity().getResources().getString(R.string.alert_send_private_picture_message);
							strButton = getActivity().getResources().getString(R.string.alert_send_private_picture_title);
						}
						else
						{
							if(CommonBase.AppSettings.getInt("deleteMeTrialCount", 3) <= 0)
							{
								SendMessage(false);
								return;
							}
							else
							{
								strText = getActivity().getResources().getString(R.string.alert_send_private_picture_message_trial);
								strText = String.format(strText, String.valueOf(CommonBase.AppSettings.getInt("deleteMeTrialCount", 3)));
								strButton = getActivity().getResources().getString(R.string.alert_send_private_picture_title);
							}							
						}
						CommonDialog mAlert = new CommonDialog(getActivity(), strButton, strText);
						mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
						mAlert.setOnButtonListener(new ButtonListener()
						{
	
							@Override
							public void onClicked(Dialog d, CommonDialogButton b)
							{
								// No still sends the image, only without the deleteMe flag.
								if (b.Type == DialogButton.NO)
								{
									d.dismiss();
									SendMessage(false);
								}
								else
								{
									d.dismiss();
									// Each deleteMe send by a non-prime user spends one trial, so
									// 3 becomes 2. After three such sends the count is 0, and
									// later images skip the dialog.
									if(!CommonBase.HasPrime())
									{
										int currentTrialCount = CommonBase.AppSettings.getInt("deleteMeTrialCount", 3);
										SharedPreferences.Editor mEditor = CommonBase.AppSettings.edit();
										mEditor.putInt("deleteMeTrialCount", currentTrialCount-1);
										mEditor.commit();
										
									}
									SendMessage(true);
								}
							}
						});
						mAlert.Show();
					}
					else
					{
						SendMessage(false);
					}
				}
				
			}
		});
		if(_EditOnStart)
		{
			mTextview.requestFocus();
			final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			mgr.toggleSoftInput(0, 0);
		}
		else
		{
			mTextview.clearFocus();
		}

		AppService.NotifyService(14, _ProfileId);
			
		return _View;
	}
	
	/**
	 * Sends the composer content. Text without an image adds an "enqueued" placeholder row and
	 * queues a "default" message. An image adds the same row and queues a "photo" message with its
	 * local path and deleteMe. With neither, it only hides the keyboard, which is what cancel mode
	 * does. About 4.5 s later (500 ms in the task plus 4000 ms in AsyncRefreshChat), a reload
	 * replaces the placeholder with the stored rows.
	 */
	private void SendMessage(boolean deleteMe)
	{
		try
		{
			final TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			// An attached image takes precedence, so text together with an image goes to the photo
			// branch.
			if (mEditText.getText().toString().length() > 0 && !(_MessageImage) )
			{
								
				final String msgText = mEditText.getText().toString();
				
				// The timestamp is written in UTC with the same pattern getView parses as UTC, so
				// the placeholder shows the current local time.
				SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

				HashMap<String, Object> tempItem = new HashMap<String, Object>();
				// Identifier "0" marks the row as not yet stored; only the keys set here exist on
				// it until the reload.
				tempItem.put("identifier", "0");
				tempItem.put("created_at", inputFormater.format(new Date()));
				tempItem.put("sender_id", CommonBase.MyProfile.identifier);
				tempItem.put("recipient_id", _ProfileId);
				tempItem.put("status", "enqueued");
				tempItem.put("textPayload", msgText);
				tempItem.put("woizz_type_id", "0");
				adapter.addItem(tempItem);

				adapter.notifyDataSetChanged();
				
				Bundle data = new Bundle();
				data.putString("type", "default");
				data.putString("recipient", _ProfileId);
				data.putString("text", msgText);
				data.putBoolean("gps", false);
				AsyncSendMessage task = new AsyncSendMessage();
				if(android.os.Build.VERSION.SDK_INT >= 11)
				{
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);	
				}
				else
				{
					task.execute(data);
				}
				
				
			}
			else if (_MessageImage )
			{
				// With an image the text may be empty; it travels as the "text" of the photo
				// message.
				final String msgText = mEditText.getText().toString();
				SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

				HashMap<String, Object> tempItem = new HashMap<String, Object>();
				tempItem.put("identifier", "0");
				tempItem.put("created_at", inputFormater.format(new Date()));
				tempItem.put("sender_id", CommonBase.MyProfile.identifier);
				tempItem.put("recipient_id", _ProfileId);
				tempItem.put("status", "enqueued");
				tempItem.put("textPayload", msgText);
				tempItem.put("woizz_type_id", "0");
				adapter.addItem(tempItem);

				adapter.notifyDataSetChanged();
				
				Bundle data = new Bundle();
				data.putString("type", "photo");
				data.putString("recipient", _ProfileId);
				data.putString("text", msgText);
				data.putBoolean("gps", false);
				// The path is copied into the bundle now, because AsyncSendMessage.onPreExecute
				// runs as soon as the task is executed and sets NewUploadImage to null.
				data.putString("photo_local", CommonBase.NewUploadImage.getAbsolutePath());
				data.putBoolean("deleteMe", deleteMe);
				AsyncSendMessage task = new AsyncSendMessage();
				if(android.os.Build.VERSION.SDK_INT >= 11)
				{
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);	
				}
				else
				{
					task.execute(data);
				}
				
			}
			else
			{
				InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				mEditText.clearFocus();
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
			return;
		}
	}

	/**
	 * Sends a stamp message whose text is the "stamped you" string in the recipient's language.
	 * Language wins when given; otherwise _Profile.mainLanguage is used, so _Profile must be set
	 * when Language is null. Sending through AsyncSendMessage also clears any typed text and any
	 * attached image.
	 */
	private void SendStampMessage(String StampId, String Language)
	{
		try
		{
			final TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			
			// A null stamp id sends nothing.
			if(StampId != null)
			{				
				String msgText = "";
				
				// Language of the message text
				Resources standardResources = CommonBase.CurrentActivity.getResources();
				AssetManager assets = standardResources.getAssets();
				DisplayMetrics metrics = standardResources.getDisplayMetrics();

				Configuration config = new Configuration(standardResources.getConfiguration());
				Configuration originalConfiguration = new Configuration(standardResources.getConfiguration());
				String userLanguage = null;
				if(Language != null)
					userLanguage = Language;
				else if (_Profile.mainLanguage != null )
				{
					userLanguage = _Profile.mainLanguage;
				}
				
				// Only the language code "8192" selects German. Any other code, or none, selects
				// US English.
				if(userLanguage != null && userLanguage.equals("8192"))//German
				{
					config.locale = Locale.GERMAN;
				}
				else
				{
					config.locale = Locale.US;
				}
				// Resources built on the shared AssetManager with the changed locale return the
				// template in the chosen language.
				Resources desiredResources = new Resources(assets, metrics, config);
		
				String newPromptTemplate = desiredResources.getString(R.string.chat_user_stamped_you);
				// Default
				msgText = newPromptTemplate;
				
				// Restore the original configuration of the shared assets
				Resources defaultResources = new Resources(assets, metrics, originalConfiguration);
				
				// Message header
				Bundle data = new Bundle();
				data.putString("type", "stamp");
				data.putString("recipient", _ProfileId);
				data.putString("text", msgText);
				data.putBoolean("gps", false);
				// The stamp id travels with the bundle; the text is the localized template without
				// any substitution.
				data.putString("stamp", StampId);
	
				AsyncSendMessage task = new AsyncSendMessage();
				
				if(android.os.Build.VERSION.SDK_INT >= 11)
				{
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);	
				}
				else
				{
					task.execute(data);
				}
		}
			
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	/**
	 * Decodes pairs of hex digits into characters and prints their decimal values. "4869" becomes
	 * "Hi" and prints "Decimal : 72105". With an odd length the last digit is ignored, so "486"
	 * gives "H". A pair that is not hex throws NumberFormatException.
	 */
	public String convertHexToString(String hex)
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();

		for (int i = 0; i < hex.length() - 1; i += 2)
		{
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char) decimal);
			temp.append(decimal);
		}
		System.out.println("Decimal : " + temp.toString());

		return sb.toString();
	}
 	
	/**
	 * Writes each char as hex without padding, so "Hi" gives "4869". A char below 0x10 yields one
	 * digit and one above 0xFF three or four, while convertHexToString reads exactly two digits
	 * per char.
	 */
	public String convertStringToHex(String str)
	{

		char[] chars = str.toCharArray();

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++)
		{
			hex.append(Integer.toHexString((int) chars[i]));
		}

		return hex.toString();
	
		
	}

	
	/**
	 * Each time the chat becomes visible, it reloads without force (nothing starts while a load
	 * runs) and notifies the service. It also reapplies the partner-type handling in case
	 * SetProfile changed the partner.
	 */
	@Override
	public void onShow()
	{
		try
		{
			LoadItems(false, false, false);
			AppService.NotifyService(14, _ProfileId);
			if (_ProfileId != null
					&& (_ProfileId.equals("56788") || _ProfileId.equals("111762") || _ProfileId
							.equals("130452")))
			{
				HandleSupportUser(CommonBase.AppSettings.getBoolean("obderixDemoMode", false));
			}
			else if (_ProfileId != null && _ProfileId.equals(CommonBase.MyProfile.identifier))
			{
				HandleOwnUser();
			}
			else
			{
				HandleNormalUser();
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	@Override
	public void onHide()
	{

	}

	/**
	 * The first show forces a load past the guard and starts the tooltip check for "chat".
	 */
	@Override
	public void onFirstShow()
	{
		try
		{
			LoadItems(true, true, false);
			AsyncTooltipCheck mTooltip = new AsyncTooltipCheck();
			mTooltip.execute(getActivity(), "chat");
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat",ex);
		}
	}
	

	/**
	 * Stops the adapter's pool from taking new row jobs; jobs already submitted still run and may
	 * touch views.
	 */
	@Override
	public void onDestroyView()
	{
		if (adapter != null)
		{
			adapter.pool.shutdown();
		}
		super.onDestroyView();
	}

	/**
	 * Backs the message list with row maps keyed by message fields such as "identifier",
	 * "sender_id", "status" and "payload". getView builds each bubble, and queueJob loads its
	 * media on a pool of 5 threads. getItem returns the position, not the row.
	 */
	public class ListAdapter extends BaseAdapter
	{

		public static final int ACTIVITY_CREATE = 10;
		public int pageSize = 28;
		private ArrayList list = new ArrayList();
		private Context mContext;
		/**
		 * Partner whose rows are shown. The loader compares it with its own partner id and keeps
		 * the scroll position only when refreshing the same chat.
		 */
		public String ProfileId = null;
		private ExecutorService pool;
		private Activity activity;

		public ListAdapter(Activity activity, Context c)
		{
			mContext = c;
			this.activity = activity;
			// Five worker threads let the media of several visible rows load in parallel.
			pool = Executors.newFixedThreadPool(5);
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		/**
		 * Appends at the end, which is the bottom of the chat, since rows are stored oldest first.
		 */
		public void addItem(HashMap<String, Object> mItem)
		{
			list.add(mItem);
			super.notifyDataSetChanged();
		}
		
		public void addList(ArrayList mItems)
		{
			list.addAll(list.size(), mItems);
			super.notifyDataSetChanged();
		}

		/**
		 * Clears the rows without notifying the list.
		 */
		public void clear()
		{
			list.clear();
		}

		/**
		 * Keeps the given list itself, so later changes the caller makes to it show up here.
		 */
		public void setList(ArrayList List)
		{
			list = List;
			super.notifyDataSetChanged();
		}

		/**
		 * Removes the first row whose "identifier" matches, and notifies even when nothing
		 * matched. A row without "identifier" throws, which ends the search.
		 */
		public void removeItem(String identifier)
		{
			try
			{
				for (int i = 0; i < list.size(); i++)
				{
					if (((HashMap<String, Object>) list.get(i)).get("identifier").toString().equals(identifier))
					{
						list.remove(i);
						break;
					}
				}
				notifyDataSetChanged();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
		
		/**
		 * Ignores null or empty guids. A row without a "guid" key throws, and the catch stops the
		 * search without notifying.
		 */
		public void removeItemByGuid(String guid)
		{
			try
			{
				if (guid != null && !guid.equals(""))
				{
					for (int i = 0; i < list.size(); i++)
					{
						if (((HashMap<String, Object>) list.get(i)).get("guid").toString().equals(guid))
						{
							list.remove(i);
							break;
						}
					}
					notifyDataSetChanged();	
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}

		@Override
		public Object getItem(int i)
		{
			return i;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		/**
		 * Recycles row views through ChatViewHolder. Alignment and colours are set on every bind,
		 * depending on whether the own profile sent the row. The bubble content, date text and
		 * media jobs are rebuilt only when the holder gets a different row map.
		 */
		@Override
		public View getView(int i, View view, ViewGroup parent)
		{
			LayoutInflater inflator = activity.getLayoutInflater();

			ChatViewHolder holder;
			try
			{
				// holder pattern
				if (view == null)
				{
					// The layout is inflated with a null parent, so the root's layout params from
					// the XML are not applied.
					holder = new ChatViewHolder(mContext);
					view = inflator.inflate(R.layout.chatlistitem, null);
					holder.lloContent = (LinearLayout) view.findViewById(R.id.llo_messagecontent);
					holder.floprofilearrow = (FrameLayout) view.findViewById(R.id.flo_bubble);
					holder.txvViewDateTime = (TTFTextView) view.findViewById(R.id.msgDateTime);
					holder.imvInfo = (ImageView) view.findViewById(R.id.imv_info);
					view.setTag(holder);
				}
				else
				{
					holder = (ChatViewHolder) view.getTag();
				}
	
				//Position
				holder.Position = i;
	
				// Retrieve Message from List
				final HashMap<String, Object> mMsg = (HashMap<String, Object>) list.get(i);
				String mSenderId =  mMsg.get("sender_id").toString();
				String mRecipientId = mMsg.get("recipient_id").toString();

				// Rows from the partner get the left bubble, black text and the plain info icon on
				// the right.
				if (!mSenderId.equals(CommonBase.MyProfile.identifier))
				{
					// Item is from profile
					_SenderId = CommonBase.MyProfile.identifier;
					_SenderNick = CommonBase.MyProfile.nickname;
					holder.floprofilearrow
							.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bubble_left));
					FrameLayout.LayoutParams mParamsArrow = (FrameLayout.LayoutParams) holder.floprofilearrow.getLayoutParams();
					mParamsArrow.gravity = Gravity.LEFT | Gravity.TOP;//Top Left Gravity
					holder.floprofilearrow.setLayoutParams(mParamsArrow);
					
					FrameLayout.LayoutParams mParamsContent = (FrameLayout.LayoutParams) holder.lloContent.getLayoutParams();
					mParamsContent.gravity = Gravity.LEFT | Gravity.TOP;//Top Left Gravity
					holder.lloContent.setLayoutParams(mParamsContent);
					holder.lloContent.setGravity(Gravity.LEFT);
					holder.lloContent.setPadding(0, CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(5));
					
					FrameLayout.LayoutParams mParamsInfo = (FrameLayout.LayoutParams) holder.imvInfo.getLayoutParams();
					mParamsInfo.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					holder.imvInfo.setLayoutParams(mParamsInfo);
					holder.imvInfo.setImageResource(R.drawable.chat_info);
					
					FrameLayout.LayoutParams mParamsDate = (FrameLayout.LayoutParams) holder.txvViewDateTime.getLayoutParams();
					mParamsDate.gravity = Gravity.LEFT | Gravity.BOTTOM;
					holder.txvViewDateTime.setLayoutParams(mParamsDate);
					holder.txvViewDateTime.setPadding(0, 0, CommonBase.DisplayPixel(10), 0);
					holder.txvViewDateTime.setTextColor(Color.BLACK);
				}
				else
				{
					// Item is from the own profile
					_SenderId = _ProfileId;
					// Rows from the own profile get the right bubble, white text and the active
					// info icon on the left.
					_SenderNick = _ProfileNick;
					holder.floprofilearrow
							.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bubble_right));
					
					FrameLayout.LayoutParams mParamsArrow = (FrameLayout.LayoutParams) holder.floprofilearrow.getLayoutParams();
					mParamsArrow.gravity = Gravity.RIGHT | Gravity.TOP;//Top Right Gravity
					holder.floprofilearrow.setLayoutParams(mParamsArrow);

					FrameLayout.LayoutParams mParamsContent = (FrameLayout.LayoutParams) holder.lloContent.getLayoutParams();
					mParamsContent.gravity = Gravity.RIGHT | Gravity.TOP;//Top Right Gravity
					holder.lloContent.setLayoutParams(mParamsContent);
					holder.lloContent.setGravity(Gravity.RIGHT);
					holder.lloContent.setPadding(CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
					
					FrameLayout.LayoutParams mParamsInfo = (FrameLayout.LayoutParams) holder.imvInfo.getLayoutParams();
					mParamsInfo.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					holder.imvInfo.setLayoutParams(mParamsInfo);
					holder.imvInfo.setImageResource(R.drawable.chat_info_active);

					
					FrameLayout.LayoutParams mParamsDate = (FrameLayout.LayoutParams) holder.txvViewDateTime.getLayoutParams();
					mParamsDate.gravity = Gravity.RIGHT | Gravity.BOTTOM;
					holder.txvViewDateTime.setLayoutParams(mParamsDate);
					holder.txvViewDateTime.setPadding(CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(5), 0);
					holder.txvViewDateTime.setTextColor(Color.WHITE);
				}

				// The bubble content is rebuilt only when the recycled holder shows a different
				// message map. The same map keeps the existing children and date text.
				if (holder.Message != mMsg)
				{
					// Keeping the map lets the next bind detect that nothing changed.
					holder.Message = mMsg;
					holder.profileId = _SenderId;
	
					SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat outputDateFormater = new SimpleDateFormat("dd.MM");
					SimpleDateFormat outputTimeFormater = new SimpleDateFormat("HH:mm");
					// created_at is parsed as UTC and shown in the device zone. A stored 22:30:00
					// UTC shows as 00:30 in a UTC+2 zone, with the day moved forward by one.
					inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
					outputDateFormater.setTimeZone(TimeZone.getDefault());
	
					
					Date mChatDate;
				
					mChatDate = inputFormater.parse(mMsg.get("created_at").toString());
					
					// The info icon is hidden by default; only failed rows show it, for retry or
					// delete.
					holder.imvInfo.setVisibility(View.GONE);
					// Status text: enqueued shows sending; new shows new and marks the message
					// read; failed shows failed; send shows sent. For own rows, delivered or read
					// shows the deleteMe label when an expiration is set, otherwise read, or
					// listened for read audio. Other own rows show sent; other partner rows show
					// nothing.
					String status = "";
					// Status needed
					
					if(mMsg.get("status").toString().equals("enqueued"))
					{
						status = getResources().getString(R.string.chat_status_sending);
					}
					else if (mMsg.get("status").toString().equals("new"))
					{
						status = getResources().getString(R.string.chat_status_new);
						// AsyncRemoveNewFlag clears the status in this map, but the row keeps its
						// "new" text until it is bound to another map or the list reloads.
						AsyncRemoveNewFlag mTask = new AsyncRemoveNewFlag();
						mTask.execute(mMsg,holder);
					}
					else if(mMsg.get("status").toString().equals("failed"))
					{
						status = getResources().getString(R.string.chat_status_failed);
						holder.imvInfo.setVisibility(View.VISIBLE);
					}
					else if(mMsg.get("status").toString().equals("send"))
					{
						status = getResources().getString(R.string.chat_status_send);
					}
					else if (mMsg.get("status").toString().equals("delivered") && mMsg.get("sender_id").toString().equals(CommonBase.MyProfile.identifier) )
					{
						// An empty value or the fixed zero timestamp compared here means no
						// expiration; any other value marks a deleteMe message.
						if(!mMsg.get("expiration_date").toString().equals("") && !mMsg.get("expiration_date").toString().equals("0001-01-01T00:00:00Z"))
							status = getResources().getString(R.string.chat_status_deleteme);
						else
							status = getResources().getString(R.string.chat_status_read);
					}
					else if (mMsg.get("status").toString().equals("read") && mMsg.get("sender_id").toString().equals(CommonBase.MyProfile.identifier) )
					{
						if(!mMsg.get("expiration_date").toString().equals("") && !mMsg.get("expiration_date").toString().equals("0001-01-01T00:00:00Z"))
							status = getResources().getString(R.string.chat_status_deleteme);
						else 
						{
							if (mMsg.get("payload") != null && mMsg.get("payload").toString().contains("audio"))//Audio
								status = getResources().getString(R.string.chat_status_listened);	 
							else
								status = getResources().getString(R.string.chat_status_read);
						}
					}
					else if(mMsg.get("sender_id").toString().equals(CommonBase.MyProfile.identifier))
					{
						status = getResources().getString(R.string.chat_status_send);
					}
					
					// Messages from today show only HH:mm, and older ones add dd.MM; both are
					// followed by " - status" when there is a status.
					SimpleDateFormat mSimpleDate = new SimpleDateFormat("yyyyMMdd");
					if (mSimpleDate.format(mChatDate).equals(mSimpleDate.format(new Date())))
						holder.txvViewDateTime.setText(outputTimeFormater.format(mChatDate)
								+ (!status.equals("") ? " - " + status : ""));
					else
						holder.txvViewDateTime.setText(outputDateFormater.format(mChatDate) + " "
								+ outputTimeFormater.format(mChatDate) + (!status.equals("") ? " - " + status : ""));
					
					CommonBase.DebugLog("Chat","MessageStatus: " + mMsg.get("status").toString() );
					
					holder.lloContent.setTag(holder);
					// Recycled holders still carry the children of their last row, so those are
					// removed before new ones are built.
					holder.lloContent.removeAllViewsInLayout();

					// Text is shown only for rows without a usable stamp id; a stamp row shows the
					// stamp view further down instead.
					if (!mMsg.containsKey("stampId") || mMsg.get("stampId") == null  || mMsg.get("stampId").toString().equals("-1") || mMsg.get("stampId").toString().equals(""))
					{
						Object oTextpayload = mMsg.get("textPayload");//TextPayload
						if (oTextpayload != null && oTextpayload.toString().length() > 0)
						{	
							EmojiconTextView txv = new EmojiconTextView(mContext);
							if (!mSenderId.equals(CommonBase.MyProfile.identifier))
								txv.setLinkTextColor( getActivity()
										.getResources().getColor(
												R.color.defaultText));
							else
								txv.setLinkTextColor(Color.WHITE);
							txv.setText(oTextpayload.toString() + "\n");
							// Links are coloured by Linkify but not made clickable through a
							// movement method. A tap anywhere on the text opens the first link
							// found by PullLinks in WebViewer.
							txv.setLinksClickable(false);
							txv.setMovementMethod(null);
							Linkify.addLinks(txv, Linkify.ALL);
							txv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
							txv.setTag("txt");
	
							//Setting padding larger so the timestamp doesn't overlap text in Bubble
							txv.setPadding(0, 0, 0, CommonBase.DisplayPixel(5));
						
							if (!mSenderId.equals(CommonBase.MyProfile.identifier))
								txv.setTextColor(Color.BLACK);
							else
								txv.setTextColor(Color.WHITE);
	
							holder.lloContent.addView(txv);
							
							txv.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									ArrayList mLinks = CommonBase.PullLinks(((EmojiconTextView) v).getText().toString());
									if (mLinks != null && mLinks.size() > 0)
									{
										Intent mIntent = new Intent(getActivity(), WebViewer.class);
										mIntent.putExtra("url", mLinks.get(0).toString());
										getActivity().startActivity(mIntent);
									}
	
								}
							});
							
						}
					}

					// Adress
					if (mMsg.get("geo_lat") != null && !mMsg.get("geo_lat").toString().equals("")
							&& !mMsg.get("geo_lat").toString().startsWith("0.00"))
					{
						// A location is shown when geo_lat is set, non-empty and does not start
						// with "0.00". So 0.0012 counts as no location, while 52.5 does. Such rows
						// also need "geo_lng" and "location".
						String mLatitude = mMsg.get("geo_lat").toString();
						String mLongitude = mMsg.get("geo_lng").toString();
						// Add a textof the Mapadress
						final ImageView imv_map = new ImageView(mContext);
						// 160 by 60 dp scaled by density. The image itself is loaded later by
						// queueJob, which finds the view through its "map" tag.
						ViewGroup.LayoutParams imvp_map = new ViewGroup.LayoutParams(
								Math.round(160 * CommonBase.DevicePixelDensity), Math.round(60 * CommonBase.DevicePixelDensity));
						imv_map.setScaleType(ScaleType.CENTER_INSIDE);
						imv_map.setLayoutParams(imvp_map);
						imv_map.setTag("map");

						imv_map.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(_View.getContext(), ChatAttachmentGPS.class);
								intent.putExtra("geo_lat", mMsg.get("geo_lat").toString());
								intent.putExtra("geo_lng", mMsg.get("geo_lng").toString());
								intent.putExtra("mode", "display");
								getActivity().startActivityForResult(intent, ACTION_DISPLAY_ATTACHMENT_GPS);
							}
						});

						holder.lloContent.addView(imv_map);
						TextView txtMsg = new TTFTextView(mContext);
						txtMsg.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						txtMsg.setText(mMsg.get("location").toString());
						txtMsg.setTextColor(Color.BLACK);
						txtMsg.setTextSize(14);
						if (!mSenderId.equals(CommonBase.MyProfile.identifier))
							txtMsg.setTextColor(Color.BLACK);
						else
							txtMsg.setTextColor(Color.WHITE);

						holder.lloContent.addView(txtMsg);
					}
					// The guid on the info icon identifies the message for the retry and delete
					// actions below.
					holder.imvInfo.setTag(mMsg.get("guid").toString());
					holder.imvInfo.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								final String[] items =
								{ getResources().getString(R.string.chat_transfer_alert_retry), 
										getResources().getString(R.string.chat_transfer_alert_delete),
										getResources().getString(R.string.cancel) };
								final String currentRetryMessage = v.getTag().toString();
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(getResources().getString(R.string.chat_transfer_alert_title));
								builder.setItems(items, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int item)
									{
										dialog.dismiss();
										// Retry sends action 26 with the guid. Delete sends action
										// 27 and also removes the row locally at once.
										if (item == 0)//Retry
										{
											Bundle data = new Bundle();
											data.putString("guid", currentRetryMessage);
											AppService.NotifyService(26, data);
										}
										else if (item == 1)//Delete
										{
											Bundle data = new Bundle();
											data.putString("guid", currentRetryMessage);
											AppService.NotifyService(27, data);	
											adapter.removeItemByGuid(currentRetryMessage);
										}
										
									}
								}).show();
							}
							catch(Exception ex)
							{
								CommonBase.DebugLog("Chat", ex);
							}
						}
					});
					
					// The payload string is tested for "image", "audio" and "video" independently,
					// so a payload containing several of them gets several views.
					final String messageId = mMsg.get("identifier").toString();
					Object oPayload = mMsg.get("payload");//Payload
					if (oPayload != null) // Attachments
					{
						final String payload = oPayload.toString();
						CommonBase.DebugLog("Chat","Payloads: " + payload);
						if (payload.contains("image"))//image
						{						
							FrameLayout flo_imv_att = new FrameLayout(mContext);
							// The image box is a third of the device width high, for example 360
							// px on a 1080 px wide screen.
							ViewGroup.LayoutParams llp_flo_imv_att = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, (CommonBase.DevicePixelWidth / 3));
							flo_imv_att.setLayoutParams(llp_flo_imv_att);
							flo_imv_att.setPadding(0, 0, 0, CommonBase.DisplayPixel(10));
							
							ProgressBar pgr_imv_att = new ProgressBar(mContext);
							FrameLayout.LayoutParams llp_pgr_imv_att = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							llp_pgr_imv_att.gravity = Gravity.CENTER;
							pgr_imv_att.setLayoutParams(llp_pgr_imv_att);
							pgr_imv_att.setTag("img_att_pgr");
							
							// The "img_att" and "img_att_pgr" tags let queueJob find the image and
							// its progress spinner to load into.
							final ImageView imv_att = new ImageView(mContext);
							ViewGroup.LayoutParams llp_imv_att = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, (CommonBase.DevicePixelWidth / 3));
							imv_att.setLayoutParams(llp_imv_att);
							imv_att.setTag("img_att");
							imv_att.setAdjustViewBounds(true);
							imv_att.setScaleType(ScaleType.CENTER_INSIDE);
							
							flo_imv_att.addView(imv_att);
							flo_imv_att.addView(pgr_imv_att);
							holder.lloContent.addView(flo_imv_att);
							
							imv_att.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									Intent intent = new Intent(_View.getContext(), ChatAttachmentImage.class);
									intent.putExtra("message_id", messageId);
									// The viewer gets the expiration date only for partner rows;
									// own rows pass "".
									intent.putExtra("expiration_date", (mMsg.get("sender_id").toString().equals(CommonBase.MyProfile.identifier) ? "" : mMsg.get("expiration_date").toString() ));
									getActivity().startActivityForResult(intent, ACTION_DISPLAY_ATTACHMENT_IMAGE);
								}
							});
							
							// Show the local image of a failed message
							if (mMsg.get("status").toString().equals("failed"))
							{
								// A failed row shows its local file from "local_image" directly
								// and hides the spinner.
								imv_att.setImageURI(Uri.fromFile(new File(mMsg.get("local_image").toString())));
								pgr_imv_att.setVisibility(View.GONE);
							}
						}
						// The icon shows pause when this message is the one playing. The frame's
						// tag carries the icon so that AsyncPlayAudio can switch it.
						if (payload.contains("audio"))//Audio
						{						
							//layout playpause
							LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							FrameLayout flo_playpause = new FrameLayout(mContext);
							flo_playpause.setLayoutParams(params2);
							
							ImageView imv_button = new ImageView(mContext);
							imv_button.setLayoutParams(params2);
							imv_button.setImageResource(R.drawable.header_button_empty);
							
							ImageView imv_play = new ImageView(mContext);
							// params2 is shared by both images, so setting its gravity here
							// centres the button image too.
							params2.gravity = Gravity.CENTER;
							imv_play.setLayoutParams(params2);
							if (CurrentPlayingAudio != null && CurrentPlayingAudio.equals(messageId) )
							{
								imv_play.setImageResource(R.drawable.pause);
							}
							else
							{
								imv_play.setImageResource(R.drawable.play);
							}
							
							flo_playpause.addView(imv_button);
							flo_playpause.addView(imv_play);
							
							flo_playpause.setTag(imv_play);
							
							flo_playpause.setOnClickListener(new View.OnClickListener()
							{

								@Override
								public void onClick(View v)
								{
									AsyncPlayAudio mTask = new AsyncPlayAudio();
									mTask.execute(messageId, (ImageView) v.getTag());
								}
							});
							
							holder.lloContent.addView(flo_playpause);
						}
						// Video rows show the poster at half the device width by a third of it,
						// with a play icon on top. A tap opens ChatAttachmentVideo with the
						// message id.
						if (payload.contains("video"))//Video
						{
							//Layout playpause
							LayoutParams params2 = new LayoutParams(CommonBase.DevicePixelWidth / 2, (CommonBase.DevicePixelWidth / 3));
							FrameLayout flo_playpause = new FrameLayout(mContext);
							flo_playpause.setLayoutParams(params2);
							
							ImageView imv_poster = new ImageView(mContext);
							
							imv_poster.setLayoutParams(new ViewGroup.LayoutParams(CommonBase.DevicePixelWidth / 2, (CommonBase.DevicePixelWidth / 3)));
							
							imv_poster.setAdjustViewBounds(true);
							imv_poster.setScaleType(ScaleType.FIT_XY);
							
							ImageView imv_play = new ImageView(mContext);
							params2.gravity = Gravity.CENTER;
							imv_play.setLayoutParams(params2);
							imv_play.setScaleType(ScaleType.CENTER_INSIDE);
							imv_play.setImageResource(R.drawable.play);
							

							flo_playpause.addView(imv_poster);

							flo_playpause.addView(imv_play);
							
							flo_playpause.setTag(imv_play);
							
							holder.lloContent.addView(flo_playpause);
							// The poster is requested from both the image loader and the message
							// cache for the same view.
							CommonBase.ImageLoader_2.displayImage(CommonBase.GetMessagePayloadUrl(messageId, mMsg.get("sender_id").toString(), "poster_pic"), imv_poster, CommonBase.MessageImageLoaderOptions);
							CommonBase.CurrentCache.LoadMessageImage(messageId, "poster_pic", imv_poster, null);
							flo_playpause.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Intent intent = new Intent(_View.getContext(), ChatAttachmentVideo.class);
									intent.putExtra("message_id", messageId);
									intent.putExtra("expiration_date", mMsg.get("expiration_date").toString());
									getActivity().startActivityForResult(intent, ACTION_DISPLAY_ATTACHMENT_VIDEO);
								}
							});
							
						}
					}
					
					// Stamp 
					
					if (mMsg.get("woizz_type_id").toString().equals("10") && ( mMsg.containsKey("stampId") && mMsg.get("stampId") != null && !mMsg.get("stampId").toString().equals("-1") && !mMsg.get("stampId").toString().trim().equals("") ) )
					{
						// Stamp rows need woizz_type_id "10" and a non-empty stamp id other than
						// "-1". The image, the text and the hidden buy frame are tagged so
						// queueJob can hand them to LoadStamp.
						CommonBase.DebugLog("Chat","MSG StampId: "  + mMsg.get("stampId").toString() );
						LinearLayout mLloStamp = new LinearLayout(mContext);
						ViewGroup.LayoutParams lp_llo_stamp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						mLloStamp.setGravity(Gravity.CENTER_VERTICAL);
						
						final ImageView mImgStamp = new ImageView(mContext);
					    
					    LinearLayout.LayoutParams imvp_stamp = new LinearLayout.LayoutParams(Math.round(48 * CommonBase.DevicePixelDensity), Math.round(48 * CommonBase.DevicePixelDensity));
					    // This margin is 12 raw pixels, unlike the density-scaled size above.
					    imvp_stamp.rightMargin = 12;
					    mImgStamp.setScaleType(ScaleType.FIT_XY);
					    
						mImgStamp.setLayoutParams(imvp_stamp);
						mImgStamp.setTag("img_stamp");

						mLloStamp.addView(mImgStamp);
						
						final TTFTextView txtStamp = new TTFTextView(mContext);
						txtStamp.setTextColor(Color.BLACK);
						
						txtStamp.setTag("txt_stamp");
						
						if (!mSenderId.equals(CommonBase.MyProfile.identifier))
							txtStamp.setTextColor(Color.BLACK);
						else
							txtStamp.setTextColor(Color.WHITE);

						mLloStamp.addView(txtStamp);
						
						FrameLayout flo_buystamp = new FrameLayout(mContext);
						flo_buystamp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						flo_buystamp.setBackgroundResource(R.drawable.gray_bubble_bg);
						flo_buystamp.setTag("flo_buystamp");
						// The buy frame starts hidden and is passed to LoadStamp; a tap on it
						// opens the "Goodies" content in "STAMPS" mode.
						flo_buystamp.setVisibility(View.GONE);
						
						TTFTextView txv_buystamp = new TTFTextView(mContext);
						txv_buystamp.setTextColor(Color.WHITE);
						txv_buystamp.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(12), CommonBase.DisplayPixel(5), 0);
						txv_buystamp.setText(mContext.getResources().getString(R.string.chat_stamp_offer));
						flo_buystamp.addView(txv_buystamp);
						
						flo_buystamp.setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								HashMap<String, Object> arguments = new HashMap<String, Object>();
								arguments.put("MODE", "STAMPS");
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper) getActivity()).LoadContent("Goodies", arguments);
								}
							}
						});

						holder.lloContent.addView(mLloStamp);
						holder.lloContent.addView(flo_buystamp);
					}
					
					// Queued after all children exist, because the job looks them up by tag.
					queueJob(holder, i);
	
					view.setTag(holder);
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
				CommonBase.DebugLog("Chat","getView",ex);
			}
			

			return view;
		}
			
		/**
		 * Loads the map, attachment image and stamp of a bound row on the pool. The runnable reads
		 * mHolder.Message when it runs, not when it was queued, so a holder rebound in the
		 * meantime loads the newer row. The Handler is created on the calling thread (the UI
		 * thread for getView) and receives a message after each job.
		 */
		public void queueJob(final ChatViewHolder mHolder, final int position)
		{
			/* Create handler in UI thread. */
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					try
					{
						int tag = mHolder.Position;
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("Chat", ex);
					}
				}
			};

			// Load map, image and stamp of the message in the background
			pool.submit(new Runnable()
			{
				@Override
				public void run()
				{
					Spannable content = null;
						try
						{
							View mapView = mHolder.lloContent.findViewWithTag("map");
						    if(mapView != null)
				            	CommonBase.CurrentCache.LoadMessageMap(mHolder.Message.get("geo_lat").toString(), mHolder.Message.get("geo_lng").toString(), mapView, null);
						    
						    
						    View imgAttView = mHolder.lloContent.findViewWithTag("img_att");
							if (imgAttView != null)
								CommonBase.CurrentCache.LoadMessageImage(mHolder.Message.get("identifier").toString(), "image", imgAttView,  mHolder.lloContent.findViewWithTag("img_att_pgr"));
											
							View imgStampView = mHolder.lloContent.findViewWithTag("img_stamp");
							View txtStampView = mHolder.lloContent.findViewWithTag("txt_stamp");
							View buyStampView = mHolder.lloContent.findViewWithTag("flo_buystamp");
							// LoadStamp is called only when both the stamp image and its text
							// exist; the buy frame may be null.
							if (imgStampView != null && txtStampView != null)
								CommonBase.CurrentCache.LoadStamp(mHolder.Message.get("stampId").toString(), (ImageView)imgStampView ,(TextView)txtStampView, (FrameLayout) buyStampView);
						}
						catch (Exception ex)
						{
							CommonBase.DebugLog("Chat", ex);
						}	
					
					Message m = Message.obtain();
					m.obj = content;
					handler.sendMessage(m);
				}
			});
		}
		

		/**
		 * Per-row loader task. onPostExecute applies a result only if the holder still shows the
		 * same position, so results for a rebound holder are dropped.
		 */
		private class ContentTask extends AsyncTask
		{
			private int mPosition;
			private ChatViewHolder mHolder;

			public ContentTask(int position, ChatViewHolder holder)
			{
				mPosition = position;
				mHolder = holder;
			}

			@Override
			protected Object doInBackground(Object... params)
			{
				Spannable s = null;
				try
				{
					View mapView = mHolder.lloContent.findViewWithTag("map");
				    if(mapView != null)
		            	CommonBase.CurrentCache.LoadMessageMap(mHolder.Message.get("geo_lat").toString(), mHolder.Message.get("geo_lng").toString(), mapView, null);
				    
				    
				    View imgAttView = mHolder.lloContent.findViewWithTag("img_att");
					if (imgAttView != null)
						CommonBase.CurrentCache.LoadMessageImage(mHolder.Message.get("identifier").toString(), "image", imgAttView,  mHolder.lloContent.findViewWithTag("img_att_pgr"));
										
					View imgStampView = mHolder.lloContent.findViewWithTag("img_stamp");
					View txtStampView = mHolder.lloContent.findViewWithTag("txt_stamp");
					if (imgStampView != null && txtStampView != null)
						CommonBase.CurrentCache.LoadStamp(mHolder.Message.get("stampId").toString(), (ImageView)imgStampView ,(TextView)txtStampView);
				}
				catch (Exception e)
				{
					CommonBase.DebugLog("Chat",e);
				}

				return s;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				if (mHolder.Position == mPosition && result != null)
				{
					View vtxt = mHolder.lloContent.findViewWithTag("txt");	
					((TextView) vtxt).setText((Spannable) result);
				}
			}

		}
	}

	/**
	 * Loads the whole chat with a partner from CurrentSync on a background thread and replaces the
	 * adapter rows with it. The partner id is fixed when the task is created, so a load started
	 * before SetProfile still fetches the old partner.
	 */
	public class AsyncListItemLoader extends AsyncTask
	{

		private boolean scrolldown = false;
		private String _ProfileId = null;

		public AsyncListItemLoader(String profileId)
		{
			_ProfileId = profileId;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			ArrayList arrList = null;
			try
			{
				// params[0] is not read; only the scrolldown flag passed second is.
				scrolldown = (Boolean) params[1];
				
				arrList = CommonBase.CurrentSync.GetChat(_ProfileId, 0);
				
				// Set right after the fetch, so an empty result still counts as loaded.
				_Loaded = true;
				
				// With an empty list, get(0) throws; the catch logs it and the empty, unreversed
				// list is still returned. If GetChat itself throws, null is returned.
				String mTempSenderId = ((HashMap<String,Object>)arrList.get(0)).get("sender_id").toString();
				@SuppressWarnings("unused")
				String mTempRecipientId = ((HashMap<String,Object>)arrList.get(0)).get("recipient_id").toString();
				if(mTempSenderId.equals(CommonBase.MyProfile.identifier))
				{
					_SenderId = CommonBase.MyProfile.identifier;
					_SenderNick = CommonBase.MyProfile.nickname;
				}
				else
				{
					_SenderId = _ProfileId;
					_SenderNick = _ProfileNick;
				}
				
				// Reverse the list, as the Items were grabed desc from DB, but
				// need to be inserted asc in the list
				Collections.reverse(arrList);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Chat", "Error: " + ex.getMessage());
			}
			return arrList;
		}

		protected void onPreExecute()
		{
			loading = true;
			
		}

		/**
		 * Applies the rows on the UI thread. When refreshing the same partner without scrolldown,
		 * it restores the first visible row and its pixel offset, once now and once after layout.
		 * It then starts AsyncLoadProfile and posts a scroll to the end. The empty view shows for
		 * zero rows only when no older messages exist either.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				((FrameLayout) _View.findViewById(R.id.flo_loader)).setVisibility(View.GONE);
				if (result != null)
				{
					// save the current position
					int mIndex = list_main.getFirstVisiblePosition();
					// The top offset of the first child lets the restore keep partial scrolling.
					// With row 7 first visible at -20 px, the list returns to row 7 shifted up by
					// 20 px.
					View v = list_main.getChildAt(0);
					final int top = (v == null) ? 0 : v.getTop();

					adapter.setList((ArrayList) result);
					if(!scrolldown && adapter.ProfileId != null && adapter.ProfileId.equals(_ProfileId ))
					{
						// position list to selected
						list_main.setSelectionFromTop(mIndex, top);
						final int mIndexTmp = mIndex;
						final int oldtopTmp = top;
						list_main.post(new ParamizedRunnable(mIndexTmp)
						{
							@Override
							public void run()
							{
								list_main.setSelectionFromTop(mIndexTmp, oldtopTmp);
							}
							
						});	
					}
					if(scrolldown)
					{
						list_main.setSelection(adapter.getCount()-1);
					}
					// Recorded after the comparison, so the first load for a partner does not
					// restore the previous partner's position.
					adapter.ProfileId = _ProfileId;
					
					if (((ArrayList) result).size() == 0 && !CommonBase.CurrentSync.HasChatOlderMessages(_ProfileId))
						((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
					else
						((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}
				else
				{
					((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}

				AsyncLoadProfile mTask = new AsyncLoadProfile();
				if (android.os.Build.VERSION.SDK_INT >= 11)
				{
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
				}
				else
				{
					mTask.execute();
				}

				// Select the last element in the list
				list_main.post(new Runnable() 
				{
				    @Override
				    public void run() 
				    {
				        // Posted after the restore above, and posts run in order, so this scroll
				        // to the newest row takes effect last.
				        list_main.setSelection(adapter.getCount());
				    }
				});
				
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideProgressBar();
				}
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideActionBarProgressBar();
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}	
			// Reset outside the try so the guard reopens even after a failure.
			loading = false;
			_Loading = false;
		}

	}
		
	/**
	 * Toggles a flag of the partner; params[0] is "block", "favorite" (stored as "directory") or
	 * "follow". The local flag string changes before the API call. Results: 1 block set, 2 block
	 * removed, 3 follow or directory removed, 4 follow or directory added, false otherwise.
	 * onPostExecute updates the labels for 1 to 4.
	 */
	public class AsyncFlag extends AsyncTask
	{

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				if (params[0].toString().equals("block"))
				{
					HashMap<String, String> mFlagMap = CommonBase.GetFlags(_Profile.flagstatus);
					// Flag:set 0 OR flag:delete 1

					if (mFlagMap.containsKey("block"))
					{
						mFlagMap.remove("block");
						_Profile.flagstatus = CommonBase.GetStringFromFlags(mFlagMap);
						ObderixApi.DeleteFlagProfile(_Profile.identifier, "block");
						return 2;
					}
					else if (!mFlagMap.containsKey("block"))
					{
						mFlagMap.put("block", "1");
						_Profile.flagstatus = CommonBase.GetStringFromFlags(mFlagMap);
						ObderixApi.FlagProfile(_Profile.identifier, "block", "0");
						// Blocking also deletes the local chat with the partner, and onPostExecute
						// then closes the chat for result 1.
						CommonBase.CurrentSync.DeleteChat(_Profile.identifier, true);
						return 1;
					}

				}
				else if (params[0].toString().equals("favorite"))
				{
					HashMap<String, String> mFlagMap = CommonBase.GetFlags(_Profile.flagstatus);
					// Flag:set 0 OR flag:delete 1

					if (mFlagMap.containsKey("directory"))
					{
						mFlagMap.remove("directory");
						_Profile.flagstatus = CommonBase.GetStringFromFlags(mFlagMap);
						ObderixApi.DeleteFlagProfile(_Profile.identifier, "directory");
						return 3;
					}
					else if (!mFlagMap.containsKey("directory"))
					{
						mFlagMap.put("directory", "1");
						_Profile.flagstatus = CommonBase.GetStringFromFlags(mFlagMap);
						ObderixApi.FlagProfile(_Profile.identifier, "directory", "0");
						return 4;
					}

				}
				else if (params[0].toString().equals("follow"))
				{
					HashMap<String, String> mFlagMap = CommonBase.GetFlags(_Profile.flagstatus);
					// Flag:set 0 OR flag:delete 1

					if (mFlagMap.containsKey("follow"))
					{
						mFlagMap.remove("follow");
						_Profile.flagstatus = CommonBase.GetStringFromFlags(mFlagMap);
						ObderixApi.DeleteFlagProfile(_Profile.identifier, "follow");
						return 3;
					}
					else if (!mFlagMap.containsKey("follow"))
					{
						mFlagMap.put("follow", "1");
						_Profile.flagstatus = CommonBase.GetStringFromFlags(mFlagMap);
						ObderixApi.FlagProfile(_Profile.identifier, "follow", "0");
						return 4;
					}

				}

			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).HideProgressBar();
			}
			try
			{
				TTFTextView mTextFlag = (TTFTextView) _View.findViewById(R.id.txv_flag);
				TTFTextView mTextBlock = (TTFTextView) _View.findViewById(R.id.txv_block);
				FragmentManager fm = Chat.this.getFragmentManager();
				switch ((Integer) result)
				{
				// After blocking, the label switches to unblock and the chat closes.
				case 1://Block
					mTextBlock.setText(R.string.chat_profile_unblock);
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					{
						((SlidingWrapper) getActivity()).FinishControl();
					}
					break;
				case 2://Block
					mTextBlock.setText(R.string.chat_profile_block);

				break;
				case 3://Follow
					mTextFlag.setText(R.string.profile_follow);
					CommonDialogFragment mFlagFragment = new CommonDialogFragment("", 0, getResources().getString(
							R.string.profile_unfollow_alert), false, 3000);
					mFlagFragment.show(fm, "fragment_common");
				break;
				case 4://Follow
					mTextFlag.setText(R.string.profile_unfollow);
					CommonDialogFragment frag = new CommonDialogFragment("", 0, getResources().getString(
							R.string.profile_follow_alert), false, 3000);
					frag.show(fm, "fragment_common");

				break;
				default :
				break;
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}

	/**
	 * Toggles voice playback. If nothing plays, it remembers the tapped icon, creates a player,
	 * fetches the audio file and starts it asynchronously. If something plays, any tap stops it,
	 * even one on another message. Completion resets the state and refreshes the list.
	 */
	public class AsyncPlayAudio extends AsyncTask
	{


		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				// The tapped icon replaces the remembered one only when nothing plays, so a stop
				// tap resets the icon of the row that was playing.
				if(params[1] != null && CurrentPlayingAudio == null)
				{
					CurrentPlayingAudioButton = (ImageView) params[1];
				}
				if (CurrentPlayingAudio == null)
				{
					AttachmentPlayer = new MediaPlayer();
					
					CurrentPlayingAudio = params[0].toString();
					File audio = CommonBase.CurrentCache.LoadMessageAudio(params[0].toString());

					return audio.getAbsolutePath();
				}
				else
				{
					return "stop";
				}
				
			}
			catch (Exception ex)
			{

			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		/**
		 * On "stop", the player is paused and released. Otherwise the path becomes the data source
		 * and playback begins once prepareAsync reports ready, so preparation does not block the
		 * UI thread.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideProgressBar();
				}
				if (result != null)
				{
					// Start playback
					if (result.toString().equals("stop"))
					{
						CurrentPlayingAudioButton.setImageResource(R.drawable.play);
						AttachmentPlayer.pause();
						AttachmentPlayer.release();
						AttachmentPlayer = null;
						CurrentPlayingAudio = null;
					}
					else
					{
						CurrentPlayingAudioButton.setImageResource(R.drawable.pause);
						AttachmentPlayer.setDataSource(result.toString());
						AttachmentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer arg0)
							{
								arg0.stop();
								arg0.release();
								CurrentPlayingAudioButton.setImageResource(R.drawable.play);
								CurrentPlayingAudioButton = null;
								AttachmentPlayer = null;
								CurrentPlayingAudio = null;
								// The direct icon change above is what resets the playing row;
								// notifyDataSetChanged does not rebuild rows whose map is
								// unchanged.
								adapter.notifyDataSetChanged();
							}
						});
						AttachmentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
						{
							@Override
							public void onPrepared(MediaPlayer mediaPlayer)
							{
								mediaPlayer.start();
							}
						});
						AttachmentPlayer.prepareAsync();
					}
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}

	/**
	 * Fetches a message video through the cache and opens it with any app that handles ACTION_VIEW
	 * for "video/mp4".
	 */
	public class AsyncPlayMovieAttachment extends AsyncTask
	{
		ChatViewHolder viewHolder = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			String video_local = null;
			try
			{
				File videoFile = CommonBase.CurrentCache.GetMessageVideo(params[0].toString());
				video_local  = videoFile.getAbsolutePath();
				
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Community", "Error: " + ex.getMessage());
			}

			return video_local;
		}

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideProgressBar();
				}

				if (result != null)
				{
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(result.toString()), "video/mp4");
					startActivity(intent);

				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);

			}
		}
	}

	/**
	 * Waits 4000 ms off the UI thread, then reloads without force, so the reload is skipped if
	 * another load is still running.
	 */
	public class AsyncRefreshChat extends AsyncTask
	{
		ChatViewHolder viewHolder = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				Thread.sleep(4000);
			}
			catch (Exception ex)
			{
			}
			return null;

		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				LoadItems(false, false, false);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}

	/**
	 * Returns false so the editor's default action handling applies.
	 */
	class SendOnEditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			return false;
		}
	}

	/**
	 * Hides the keyboard on the search action and consumes it; other actions fall through.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				handled = true;
			}
			return handled;
		}
	}

	/**
	 * params[0] is a URL and params[1] the text. The downloaded file is recorded as a previous
	 * chat image, and its bytes are sent inline under "photo", while the other paths pass
	 * "photo_local".
	 */
	public class AsyncDownloadAndSendPicture extends AsyncTask
	{
		ChatViewHolder viewHolder = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				File mFile = ObderixApi.DownloadWebDataToFile(params[0].toString());
				byte[] photo_bytes = CommonBase.ReadFile(mFile);
				CommonBase.CurrentSync.AddPreviousChatImage(mFile.getAbsolutePath());
				Bundle data = new Bundle();
				data.putString("type", "photo");
				data.putString("recipient", _ProfileId);
				data.putString("text", params[1].toString());
				data.putBoolean("gps", false);
				data.putByteArray("photo", photo_bytes);
				AppService.NotifyService(15, data);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		/**
		 * Clears the text and slides the panel down without checking whether it was open.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			final TTFEditText mEditTextLoad = (TTFEditText) _View.findViewById(R.id.etx_message);
			mEditTextLoad.setText("");

			tlo_attachments.startAnimation(makeAnimation(0, -180));
			imv_attachment.setImageResource(R.drawable.chat_paperclip);
			AttachmentVisible = false;

			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).HideProgressBar();
			}

		}
	}

	/**
	 * Sends one bundle. onPreExecute resets the composer on the UI thread as soon as execute is
	 * called. doInBackground waits 500 ms and hands the bundle to the service. onPostExecute
	 * schedules AsyncRefreshChat.
	 */
	public class AsyncSendMessage extends AsyncTask
	{
		private boolean _AddPreviousImage = false;

		@Override
		protected Object doInBackground(Object... params)
		{
			ArrayList arrList = null;
			try
			{
				// The pause runs on the worker thread, after the composer has already been
				// cleared.
				Thread.sleep(500);
				AppService.NotifyService(15, (Bundle) params[0]);
				
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Chat", "Error: " + ex.getMessage());
			}
			return arrList;
		}

		protected void onPreExecute()
		{
			final TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
			mEditText.setText("");
			
			
			final InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

			mEditText.clearFocus();

			// Close Attachment Layer
			if (AttachmentVisible)
			{
				tlo_attachments.startAnimation(makeAnimation(0, -180));
				imv_attachment.setImageResource(R.drawable.chat_paperclip);
				AttachmentVisible = false;
			}

			// Remember the image for the previous images
			if (_AddPreviousImage)
			{
				// Must read NewUploadImage before it is set to null a few lines below.
				CommonBase.CurrentSync.AddPreviousChatImage(CommonBase.NewUploadImage.getAbsolutePath());
			}

			// The composer returns to stamp mode with no image attached, whatever was sent.
			BUTTON_MODE = BUTTON_MODE_STAMP;
			FrameLayout mSendFrame = (FrameLayout) _View.findViewById(R.id.flo_send);
			mSendFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
			TTFTextView mSendText = (TTFTextView) _View.findViewById(R.id.txv_send);
			mSendText.setText(getResources().getString(R.string.profile_stamp));

			_MessageImage = false;
			CommonBase.NewUploadImage = null;
			FrameLayout mImageAttachment = (FrameLayout) _View.findViewById(R.id.flo_imv_attachment);
			mImageAttachment.setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			AsyncRefreshChat mTask = new AsyncRefreshChat();
			if (android.os.Build.VERSION.SDK_INT >= 11)
			{
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
			}
			else
			{
				mTask.execute();
			}

		}
	}
	
	/**
	 * Deletes the whole local chat and sets CommonBase.LastReceivedMessageDate to now. Afterwards,
	 * a chat opened from "Profile" reopens that profile and any other reference closes the chat. A
	 * null reference throws in onPostExecute and nothing follows.
	 */
	public class AsyncDeleteChat extends AsyncTask
	{
		ChatViewHolder viewHolder = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				CommonBase.CurrentSync.DeleteChat(_ProfileId, false);
				CommonBase.LastReceivedMessageDate = new Date();
			
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if(_ActivityReference.equals("Profile"))
				{
					Intent mIntent = new Intent(_View.getContext(), ProfileHost.class);
					mIntent.putExtra("REFERENCE", "Chat");
					mIntent.putExtra("profileId", _ProfileId);
					mIntent.putExtra("position", "0");
					mIntent.putExtra("source", "none");
					
					if (_Profile != null) mIntent.putExtra("FenvebexCustomer", _Profile);
					_View.getContext().startActivity(mIntent);
				}
				else
				{
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					{
						((SlidingWrapper) getActivity()).FinishControl();
					}
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}

	/**
	 * Deletes one message by identifier and removes its row. If the delete throws, no id is
	 * returned, the removal fails on null, and the row stays.
	 */
	public class AsyncDeleteMessage extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			String sMsgId = null;
			try
			{
				CommonBase.CurrentSync.DeleteMessage(params[0].toString());
				sMsgId = params[0].toString();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Community", "Error: " + ex.getMessage());
			}
			return sMsgId;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				adapter.removeItem(result.toString());
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}

	/**
	 * Marks a "new" message read, clears its status in the row map so later rebuilds neither show
	 * "new" nor mark it again, and resyncs the new-message count. params are the row map and its
	 * holder.
	 */
	public class AsyncRemoveNewFlag extends AsyncTask
	{
		ChatViewHolder viewHolder = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				viewHolder = (ChatViewHolder) params[1];
				HashMap<String, Object> mMessage = (HashMap<String, Object>) params[0];
				
				CommonBase.CurrentSync.SetMessageRead(mMessage.get("identifier").toString());
				//Local Update of the message
				mMessage.put("status", "");
				
				// Reload the counter for missing items as we read one more message
				CommonBase.CurrentSync.SyncNewMessageCount();

			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
		}
	}

	/**
	 * Refreshes the partner profile and both avatars in the background, then updates the screen:
	 * deleted handling, title, block label and handler, follow label, and the action bar when
	 * CommonBase.CurrentSlidingFragment is "Chat". A failed download leaves that avatar null.
	 */
	public class AsyncLoadProfile extends AsyncTask
	{
		ChatViewHolder viewHolder = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				ProfileCache.Refresh(_ProfileId);
				_Profile = ProfileCache.GetProfile(_ProfileId);
				// Thumbnails for both sides are downloaded in the "imagethumb" size, and each
				// stream is closed after decoding.
				InputStream mBmp = ObderixApi.DownloadProfileImageToStream("imagethumb", 0, _ProfileId);
				_ProfileImage = BitmapFactory.decodeStream(mBmp);
				if (mBmp != null) mBmp.close();
				
				mBmp = ObderixApi.DownloadProfileImageToStream("imagethumb", 0, CommonBase.MyProfile.identifier);
				_MyProfileImage = BitmapFactory.decodeStream(mBmp);
				if (mBmp != null) mBmp.close();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Messenger -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if (_Profile != null)
				{
					// Handle deleted profiles
					if(!_Profile.deleted.equals("false"))
					{
						// Any deleted value other than "false", including an empty one, locks the
						// chat.
						HandleDeletedUser();
					}
					
					// The loaded nickname replaces the one from the arguments, so later titles and
					// action bars use it.
					_ProfileNick = _Profile.nickname;
					((SlidingWrapper) CommonBase.SlideWrapper).SetTitle("Chat", _Profile.nickname);
					HashMap<String, String> mFlags = CommonBase.GetFlags(_Profile.flagstatus);
					if (mFlags.containsKey("block"))
					{
						// The block handler is replaced to match the flag, so when the partner is
						// blocked the dialog asks to unblock. Both versions run
						// AsyncFlag("block"), which toggles from the current flags.
						TTFTextView mBlock = (TTFTextView) _View.findViewById(R.id.txv_block);
						mBlock.setText(R.string.chat_profile_unblock);
						FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_block);
						mFrame.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(
										R.string.alert_title_flag_delete_block), getActivity().getResources().getString(
										R.string.alert_msg_flag_delete_block));
								mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
								mAlert.setOnButtonListener(new ButtonListener()
								{

									@Override
									public void onClicked(Dialog d, CommonDialogButton b)
									{
										if (b.Type == DialogButton.NO)
										{
											d.dismiss();
										}
										else
										{
											AsyncFlag mTask = new AsyncFlag();
											mTask.execute("block");
											d.dismiss();
										}
									}
								});
								mAlert.Show();
							}
						});
					}
					else
					{
						TTFTextView mBlock = (TTFTextView) _View.findViewById(R.id.txv_block);
						mBlock.setText(R.string.chat_profile_block);
						FrameLayout mFrame = (FrameLayout) _View.findViewById(R.id.flo_block);
						mFrame.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_title_flag_add_block), getActivity().getResources().getString(
										R.string.alert_msg_flag_add_block));
								mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
								mAlert.setOnButtonListener(new ButtonListener()
								{

									@Override
									public void onClicked(Dialog d, CommonDialogButton b)
									{
										if (b.Type == DialogButton.NO)
										{
											d.dismiss();
										}
										else
										{
											AsyncFlag mTask = new AsyncFlag();
											mTask.execute("block");
											d.dismiss();
										}
									}
								});
								mAlert.Show();
							}
						});

					}

					if (mFlags.containsKey("follow"))
					{
						// The follow label shows what a tap will do: unfollow when the follow flag
						// is already set.
						TTFTextView mFlag = (TTFTextView) _View.findViewById(R.id.txv_flag);
						mFlag.setText(R.string.profile_unfollow);
					}
					else
					{
						TTFTextView mFlag = (TTFTextView) _View.findViewById(R.id.txv_flag);
						mFlag.setText(R.string.profile_follow);
					}
					if (CommonBase.CurrentSlidingFragment.equals("Chat"))
					{
						((SlidingWrapper) CommonBase.SlideWrapper).SetActionBarOnlineIcon("Chat", true, _Profile.GetLastActivityIcon(getActivity()));
						((SlidingWrapper) CommonBase.SlideWrapper).SetTitle("Chat", _Profile.nickname != null && !_Profile.nickname.equals("") ? _Profile.nickname : "");
						((SlidingWrapper) CommonBase.SlideWrapper).SetSubTitle("Chat", _Profile.distance_text + " / " + _Profile.GetLastActivityText(getActivity()));
						((SlidingWrapper) CommonBase.SlideWrapper).UpdateActionBar(GetActionBarSettings());
					}
					
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Chat",ex);
			}
		}
	}

	/**
	 * Builds the action bar for the current REFERENCE. "Profile", "ChatMenu", "C2DM",
	 * "PublicWall", "Visitors" and "Visits" get a back bar with previous images and trash. Another
	 * non-empty reference gets a default bar with the title only. A null or empty reference gets a
	 * default bar with both buttons. Trash asks first and then deletes the chat.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings mAbs = null;

		if (_ActivityReference != null && !_ActivityReference.equals(""))
		{
			if (_ActivityReference.equals("Profile"))
			{
				// When opened from a profile, any other button hides the keyboard and returns to
				// ProfileHost for the partner.
				mAbs = new ActionBarSettings(ActionBarSetting.BACK, _ProfileNick);
				mAbs.SubTitle = _Profile != null ? _Profile.distance_text : "";
				mAbs.Title = _ProfileNick != null && !_ProfileNick.equals("") ? _ProfileNick : "";
				if (_Profile != null)
				{
					mAbs.OnlineIconVisible = true;
					mAbs.OnlineIconRes = _Profile.GetLastActivityIcon(getActivity());
					mAbs.OnlineText = _Profile.GetLastActivityText(getActivity());
				}

				mAbs.RightButtons.add(ActionBarButton.PREVIOUSIMAGES);
				mAbs.RightButtons.add(ActionBarButton.TRASH);
				mAbs.setActionBarButtonPressListener(new ActionBarButtonPressListener()
				{

					@Override
					public void onActionBarButtonPressed(ActionBarButton button)
					{
						try
						{
							if (button == ActionBarButton.TRASH)
							{
								CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.should_delete_all_header), getActivity().getResources().getString(
										R.string.should_delete_all_messages));
								mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
								mAlert.setOnButtonListener(new ButtonListener()
								{

									@Override
									public void onClicked(Dialog d, CommonDialogButton b)
									{
										if (b.Type == DialogButton.NO)
										{
											d.dismiss();
										}
										else
										{
											AsyncDeleteChat mTask = new AsyncDeleteChat();
											mTask.execute();
											d.dismiss();
										}
									}
								});
								mAlert.Show();
							}
							else if(button == ActionBarButton.PREVIOUSIMAGES)
							{
								// Prime users open the previous images in mode "2". Others get a
								// dialog whose prime button loads "Goodies" in "PRIME" mode.
								if(CommonBase.HasPrime())
								{
									Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
									intent.putExtra("mode", "2");
									intent.putExtra("profileid", _ProfileId);
									getActivity().startActivity(intent);
								}
								else
								{
									CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_prime_title), getActivity().getResources().getString(
											R.string.alert_prime_gallery));
									mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.CANCEL, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.PRIME, DialogButtonPosition.CENTER),  null);
									mAlert.setOnButtonListener(new ButtonListener()
									{

										@Override
										public void onClicked(Dialog d, CommonDialogButton b)
										{
											if (b.Type == DialogButton.PRIME)
											{
												d.dismiss();
												HashMap<String, Object> arguments = new HashMap<String, Object>();
												arguments.put("MODE", "PRIME");
												if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
												{
													((SlidingWrapper) getActivity()).LoadContent("Goodies", arguments);
												}
											}
											else
											{
												d.dismiss();
											}
										}
									});
									mAlert.Show();
								}
							}
							else
							{
								// Hide the Keyboard
								final TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
								final InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

								Intent mIntent = new Intent(_View.getContext(), ProfileHost.class);
								mIntent.putExtra("REFERENCE", "Chat");
								mIntent.putExtra("profileId", _ProfileId);
								mIntent.putExtra("position", "0");
								mIntent.putExtra("source", "none");
								
								if (_Profile != null) mIntent.putExtra("FenvebexCustomer", _Profile);
								_View.getContext().startActivity(mIntent);
							}
						}
						catch (Exception ex)
						{
							CommonBase.DebugLog("Chat",ex);
						}
						
					}
				});
			}
			else 
			{
				// For chats opened from these screens, back depends on the reference: ChatMenu and
				// C2DM load the start screen chosen by "obderixStartMode", and the others close
				// the chat.
				if(_ActivityReference.equals("ChatMenu") || _ActivityReference.equals("C2DM") || _ActivityReference.equals("PublicWall") || _ActivityReference.equals("Visitors") || _ActivityReference.equals("Visits"))
				{
					mAbs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, _ProfileNick);
					mAbs.SubTitle = _Profile != null ? _Profile.distance_text : "";
					mAbs.Title = _ProfileNick != null && !_ProfileNick.equals("") ? _ProfileNick : "";
					if(_Profile != null)
					{
						mAbs.OnlineIconVisible = true;
						mAbs.OnlineIconRes = _Profile.GetLastActivityIcon(getActivity());
						mAbs.OnlineText = _Profile.GetLastActivityText(getActivity());
					}
					mAbs.RightButtons.add(ActionBarButton.PREVIOUSIMAGES);
					mAbs.RightButtons.add(ActionBarButton.TRASH);

					mAbs.setActionBarButtonPressListener(new ActionBarButtonPressListener()
					{

						@Override
						public void onActionBarButtonPressed(ActionBarButton button)
						{
							try
							{
								if (button == ActionBarButton.TRASH)
								{
									CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.should_delete_all_header), getActivity().getResources().getString(
											R.string.should_delete_all_messages));
									mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);
									mAlert.setOnButtonListener(new ButtonListener()
									{

										@Override
										public void onClicked(Dialog d, CommonDialogButton b)
										{
											if (b.Type == DialogButton.NO)
											{
												d.dismiss();
											}
											else
											{
												AsyncDeleteChat mTask = new AsyncDeleteChat();
												mTask.execute();
												d.dismiss();
											}
										}
									});
									mAlert.Show();
								}
								else if(button == ActionBarButton.PREVIOUSIMAGES)
								{
									if(CommonBase.HasPrime())
									{
										Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
										intent.putExtra("mode", "2");
										intent.putExtra("profileid", _ProfileId);
										getActivity().startActivity(intent);
									}
									else
									{
										CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_prime_title), getActivity().getResources().getString(
												R.string.alert_prime_gallery));
										mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.CANCEL, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.PRIME, DialogButtonPosition.CENTER),  null);
										mAlert.setOnButtonListener(new ButtonListener()
										{

											@Override
											public void onClicked(Dialog d, CommonDialogButton b)
											{
												if (b.Type == DialogButton.PRIME)
												{
													d.dismiss();
													HashMap<String, Object> arguments = new HashMap<String, Object>();
													arguments.put("MODE", "PRIME");
													if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
													{
														((SlidingWrapper) getActivity()).LoadContent("Goodies", arguments);
													}
												}
												else
												{
													d.dismiss();
												}
											}
										});
										mAlert.Show();
									}
								}
								else
								{
									// Hide the Keyboard
									final TTFEditText mEditText = (TTFEditText) _View.findViewById(R.id.etx_message);
									final InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
									if (_ActivityReference != null && _ActivityReference.equals("PublicWallComments"))
									{
										if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
										{
											((SlidingWrapper) getActivity()).FinishControl();
										}

										HashMap<String, Object> arguments = new HashMap<String, Object>();
										arguments.put("messageId", _CommentMessageId);
										arguments.put("originalSenderId", _CommentSenderId);
										arguments.put("FenvebexMessage", _CommentMessage);
										arguments.put("REFERENCE", "Chat");
										
										if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
										{
											((SlidingWrapper) getActivity()).LoadContent("PublicWallComments", arguments);
										}
									}
									else if(_ActivityReference != null && (_ActivityReference.equals("ChatMenu") || _ActivityReference.equals("C2DM")))
									{
										// obderixStartMode decides where back leads: "SOCIAL", the
										// default, opens PublicWall; anything else opens
										// CommunityUsers.
										if( CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL"))
										{
											if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
											{
												((SlidingWrapper) getActivity()).LoadContent("PublicWall", null);
											}
										}
										else 
										{
											if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
											{
												((SlidingWrapper) getActivity()).LoadContent("CommunityUsers", null);
											}
										}
									}
									else
									{
										if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
										{
											((SlidingWrapper) getActivity()).FinishControl();
										}
									}	
								}
							}
							catch (Exception ex)
							{
								CommonBase.DebugLog("Chat",ex);
							}
							
						}
					});
					
				}	
				else 
				{
					// Other references get a default bar with no buttons and no listener.
					mAbs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, _ProfileNick);
					mAbs.SubTitle = _Profile != null ? _Profile.distance_text : "";
					mAbs.Title = _ProfileNick != null && !_ProfileNick.equals("") ? _ProfileNick : "";
					if(_Profile != null)
					{
						mAbs.OnlineIconVisible = true;
						mAbs.OnlineIconRes = _Profile.GetLastActivityIcon(getActivity());
					}
				}
			}
		}
		else
		{
			// Without a reference, any button other than trash and previous images closes the
			// chat.
			mAbs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, _ProfileNick);
			mAbs.SubTitle = _Profile != null ? _Profile.distance_text : "";
			mAbs.Title = _ProfileNick != null && !_ProfileNick.equals("") ? _ProfileNick : "";
			if(_Profile != null)
			{
				mAbs.OnlineIconVisible = true;
				mAbs.OnlineIconRes = _Profile.GetLastActivityIcon(getActivity());
				mAbs.OnlineText =  _Profile.GetLastActivityText(getActivity());
			}
			mAbs.RightButtons.add(ActionBarButton.PREVIOUSIMAGES);
			mAbs.RightButtons.add(ActionBarButton.TRASH);
			mAbs.setActionBarButtonPressListener(new ActionBarButtonPressListener()
			{

				@Override
				public void onActionBarButtonPressed(ActionBarButton button)
				{
					try
					{
						if (button == ActionBarButton.TRASH)
						{
							CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.should_delete_all_header), getActivity().getResources().getString(
									R.string.should_delete_all_messages));
							mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.NO, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.YES, DialogButtonPosition.RIGHT), null);

							mAlert.setOnButtonListener(new ButtonListener()
							{

								@Override
								public void onClicked(Dialog d, CommonDialogButton b)
								{
									if (b.Type == DialogButton.NO)
									{
										d.dismiss();
									}
									else
									{
										AsyncDeleteChat mTask = new AsyncDeleteChat();
										mTask.execute();
										d.dismiss();
									}
								}
							});
							mAlert.Show();
						}
						else if(button == ActionBarButton.PREVIOUSIMAGES)
						{
							if(CommonBase.HasPrime())
							{
								Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
								intent.putExtra("mode", "2");
								intent.putExtra("profileid", _ProfileId);
								getActivity().startActivity(intent);
							}
							else
							{
								CommonDialog mAlert = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_prime_title), getActivity().getResources().getString(
										R.string.alert_prime_gallery));
								mAlert.SetButtons(new CommonDialogButton(getActivity(), DialogButton.CANCEL, DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), DialogButton.PRIME, DialogButtonPosition.CENTER),  null);
								mAlert.setOnButtonListener(new ButtonListener()
								{

									@Override
									public void onClicked(Dialog d, CommonDialogButton b)
									{
										if (b.Type == DialogButton.PRIME)
										{
											d.dismiss();
											HashMap<String, Object> arguments = new HashMap<String, Object>();
											arguments.put("MODE", "PRIME");
											if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
											{
												((SlidingWrapper) getActivity()).LoadContent("Goodies", arguments);
											}
										}
										else
										{
											d.dismiss();
										}
									}
								});
								mAlert.Show();
							}
						}
						else
						{
							if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							{
								((SlidingWrapper) getActivity()).FinishControl();
							}
						}
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("Chat",ex);
					}
				}
			});
		}
		
		return mAbs;
	
	}
	
}
