/*
 * Drives the one-time-passcode step of a payment flow. On creation it reads stored flags and picks
 * one path: register the customer, change the primary phone, send an OTP (with a balance fetch
 * when showBalance is set), or load nothing. Each loader id maps to one request built in
 * loaderFactory and one result branch in loaderCallbacks.onLoadFinished. That branch updates
 * preferenceStore and the shared fields customerId and mkAccessTokenReg. Six entered digits enable
 * the verify button, and a successful verification posts to handler, which opens the PIN-creation
 * screen. Registration splits a new secret key and a new private key each into a locally stored
 * mask and a masked half sent to the server.
 */
package branotia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minkasu.android.twofa.R;
import com.minkasu.android.twofa.model.MinkasuButton;
import com.minkasu.android.twofa.model.MinkasuEditText;
import com.minkasu.android.twofa.model.MinkasuTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;

public class VerifyOtpFragment extends BaseSdkFragment {
	
	/**
	 * Tag for every Log and logException call in this class: the simple class name plus a fixed
	 * suffix.
	 */
	private static final String logTag = VerifyOtpFragment.class.getSimpleName()+"-Minkasu";
	
	private MinkasuEditText otpInput;
	private MinkasuButton verifyButton;
	/**
	 * Set to true by a Resend tap and cleared when loader 5 ends, whether it succeeds or fails.
	 * While true, loader 5 sends a resend request instead of the plain ENTRY payload, and success
	 * shows a confirmation alert. The automatic first send runs with it false.
	 */
	private boolean resendRequested = false;
	private PinTextWatcher otpWatcher;
	/**
	 * Masked half of the private key. Loader 1 sets it while building the registration request,
	 * and it is reset to null after a successful registration.
	 */
	private String privateKeyServer = null;
	
	/**
	 * Type 1 is the watcher id passed to PinTextWatcher in onCreateView. The verify button is
	 * enabled only while the entered length is exactly 6, and reaching 6 also hides the keyboard.
	 */
	private final PinTextWatcher.Callback otpCallback = new PinTextWatcher.Callback() {
		
		@Override
		public void onInput(int type, char[] pin) {
			switch (type) {
			case 1:
				if (PaymentUtils.getPinLength(pin) == 6) {
					PaymentUtils.hideKeyboard(getActivity(), otpInput);
					PinFieldHelper.setButtonEnabled(true, verifyButton);
				} else {
					PinFieldHelper.setButtonEnabled(false, verifyButton);
				}
				break;
			}
		}
	};

	/**
	 * Message 1 is posted after a successful VERIFY_OTP. Handling it in a later message moves the
	 * fragment transaction out of the loader callback. Every message returns true, so even unknown
	 * ones count as handled.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(getActivity()!=null){
					final String[] values = (String[]) msg.obj;
					// Array order matches how case 2 builds it: index 0 is the server key
					// fragment, which is null unless a PIN is already set up, and index 1 is the
					// pin uid.
					CreatePinFragment frag = CreatePinFragment.newInstance(config, values[0], sessionId,values[1]);
					FragmentManager fm = getActivity().getSupportFragmentManager();
					PaymentUtils.clearBackStack(fm);
					FragmentTransaction transaction = fm
							.beginTransaction();
					// The PIN screen is added over the placeholder, not swapped in, under the tag
					// and back-stack name createpin, after the back stack has been emptied.
					transaction.add(R.id.fragment_placeholder, frag, "createpin")
							.addToBackStack("createpin").commit();
				}
				break;
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * The values go into the arguments bundle under CONFIG and session_id, because arguments
	 * survive the system recreating the fragment and constructor parameters do not.
	 */
	public static VerifyOtpFragment newInstance(PaymentConfig config,
			String sessionId) {
		VerifyOtpFragment frag = new VerifyOtpFragment();
		Bundle args = new Bundle();
		args.putSerializable("CONFIG", config);
		args.putString("session_id", sessionId);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * PaymentLoader calls this with the loader id. Each id builds one request and returns the
	 * service result, and an unknown id returns null. Payment items are read once per call, before
	 * the switch.
	 */
	private final PaymentLoader.PaymentLoaderFactory<PaymentResult> loaderFactory = new PaymentLoader.PaymentLoaderFactory<PaymentResult>(){
		@Override
		public PaymentResult create(Context context, int loaderId, Bundle args) {
			final PaymentService service = paymentService;
			final PaymentItem[] paymentItems = KeyStoreHelper.getPaymentItems(getActivity(), preferenceStore);
			switch (loaderId) {
			case 1:
				Log.i(logTag, "loadInBackground GET_CUSTOMER_ID");
				try{
					 // Each key is split into a random mask and the masked bytes, stored and sent separately
					 byte[] secApi = KeyHelper.generateSecretKey().getEncoded();
					 // The mask is as long as the key, so each key byte gets its own random byte.
					 byte[] randomData = new byte[secApi.length];
					 byte[] secApiXor = new byte[secApi.length];
					 
					 // Worked example: key byte 0x5A XOR mask byte 0x3C gives 0x66, and 0x66 XOR
					 // 0x3C gives 0x5A back, so the two halves together rebuild the key.
					 for(int i=0;i<secApi.length;i++){
			        	 // The cast keeps only the low eight bits. For example, an int of 200
			        	 // becomes the byte -56, which has the same bit pattern 0xC8 that the XOR
			        	 // uses.
			        	 randomData[i] = (byte) KeyHelper.randomInt(256);
			        	 secApiXor[i] =  (byte) (secApi[i]^randomData[i]);
			         }
					 
					 final String base64Str = Base64Helper.encode(randomData);
					 // Only the mask is stored on the device. The masked bytes leave in the
					 // request as customer_encryption_key.
					 preferenceStore.putString("branotia_base64StrLocal", base64Str);
					 final String base64EncryptionKey = Base64Helper.encode(secApiXor);
					 
					 // Both halves are already encoded, so the raw arrays are zeroed here. The
					 // base64 strings stay in memory.
					 Arrays.fill(secApi, (byte) 0);
					 Arrays.fill(randomData, (byte) 0);
					 Arrays.fill(secApiXor, (byte) 0);

					 final KeyPair keyPair = KeyHelper.generateKeyPair();
					 final PrivateKey privateKey = keyPair.getPrivate();
					 final PublicKey publicKey = keyPair.getPublic();
			         final byte[] privateSecApiKey = privateKey.getEncoded();
	                 // New arrays sized to the encoded private key rather than to the secret key.
	                 randomData = new byte[privateSecApiKey.length];
	                 secApiXor = new byte[privateSecApiKey.length];
	                 // The private key is split the same way. Its mask is kept under
	                 // branotia_pk_local_fragment and the masked bytes are sent as
	                 // private_key_server_fragment.
	                 for(int i=0;i<privateSecApiKey.length;i++){
			        	 randomData[i] = (byte) KeyHelper.randomInt(256);
			        	 secApiXor[i] =  (byte) (privateSecApiKey[i]^randomData[i]);
			         }
	                 final String privateKeyLocalBase64Str = Base64Helper.encode(randomData);
			         final String privateKeyServerBase64Str = Base64Helper.encode(secApiXor);
			         // The masked half is kept in the field as well as sent, and the field is
			         // cleared once registration succeeds.
			         privateKeyServer = privateKeyServerBase64Str;
			         Arrays.fill(privateSecApiKey, (byte) 0);
			         Arrays.fill(randomData, (byte) 0);
			         Arrays.fill(secApiXor, (byte) 0);
			         
			         // The public key is sent whole, with no mask.
			         final String base64PK =  Base64Helper.encode(publicKey.getEncoded());

					 preferenceStore.putString("branotia_pk_local_fragment", privateKeyLocalBase64Str);
					 // Built as an ENTRY request, and the three key values are added on top of the
					 // factory payload.
					 final JSONObject reqPayload = PaymentRequestFactory.createCustomerRequest(getActivity(), config, paymentId, merchantId, isCustomFlow, "ENTRY", paymentItems);
					 reqPayload.put("customer_public_key", base64PK);
					 reqPayload.put("private_key_server_fragment", privateKeyServer);
					 reqPayload.put("customer_encryption_key", base64EncryptionKey);
		             // An exception anywhere above, in key generation, JSON or the service call,
		             // skips this return and reaches the fallback result below.
		             return service.registerCustomer(sessionId, reqPayload, customerId);
				}catch(Exception e){
					 PaymentUtils.logException(logTag, e);
				}
				// Fallback result built with 1 and 100. In onLoadFinished case 1, a status 1
				// result whose getErrorCode is 100 resets the registration and shows an alert with
				// code 100.
				return new PaymentResult(1, 100);
			case 2:
				Log.i(logTag, "loadInBackground VERIFY_OTP");
				final JSONObject params = PaymentRequestFactory.createRequest(getActivity(),
						preferenceStore, config, paymentId, merchantId, isCustomFlow,
						"VERIFY_OTP_EVENT", paymentItems);
				try {
					// The text is sent as typed. The verify button starts this loader only after
					// checking that the field holds 6 characters.
					if (otpInput.getText() != null) {
						params.put("customer_otp",
								otpInput.getText().toString());
					}
				} catch (JSONException e) {
					PaymentUtils.logException(logTag, e);
				}
				return service.verifyOtp(sessionId, params, customerId,mkAccessTokenReg);
			case 5:
				Log.i(logTag, "loadInBackground RESEND_OTP "+(resendRequested?"Retry OTP":""));
				final JSONObject params1 = PaymentRequestFactory.createRequest(getActivity(),
						preferenceStore, config, paymentId, merchantId, isCustomFlow,
						"ENTRY", paymentItems);
				// For a user-requested resend, customer_user_info is dropped and operation is set.
				// A JSON failure is only logged, and the request is still sent.
				if (resendRequested) {
					params1.remove("customer_user_info");
					try {
						params1.put("operation", "resend_otp");
					} catch (JSONException e) {
						PaymentUtils.logException(logTag, e);
					}
				}
				return service.resendOtp(sessionId, params1, customerId,mkAccessTokenReg);
			case 11:
				Log.i(logTag, "loadInBackground GET_BALANCE");
				// The amount is sent as the String.valueOf form of config.getAmount().getValue().
				return service.getBalance(sessionId, customerId, mkAccessTokenReg, config.getAccountId(), String
						.valueOf(config.getAmount().getValue()), config.getCurrency(), allowChange, isCustomFlow, config.getPaymentOption(), config.getSignData());
			case 9:
				Log.i(logTag, "loadInBackground CHANGE_PRIMARY_PHONE");
				final JSONObject params2 = PaymentRequestFactory.createRequest(getActivity(),
						preferenceStore, config, paymentId, merchantId, isCustomFlow,
						"ENTRY", paymentItems);
				// The phone number taken from config is sent as the new primary phone.
				try {params2.put("customer_phone", config.getCustomerPhone());} catch (JSONException e) {PaymentUtils.logException(logTag, e);}
				return service.changePrimaryPhone(sessionId, params2, customerId,mkAccessTokenReg);
			default:
				// A null result reaches onLoadFinished with status -1, which leads to the generic
				// try-again alert.
				return null;
			}

		}
	};
	
	private final LoaderManager.LoaderCallbacks<PaymentResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<PaymentResult>() {

		@Override
		public Loader<PaymentResult> onCreateLoader(int id, Bundle arg) {
			return new PaymentLoader<PaymentResult>(getActivity(), id, arg,
					loaderFactory);
		}

		@Override
		public void onLoadFinished(Loader<PaymentResult> loader, PaymentResult data) {
			// A cancelled flow or a detached fragment drops the result and only hides the progress
			// dialog. The loader is not destroyed on this path.
			if (cancelled || getActivity() == null) {
				hideProgress();
				return;
			}
			final int loaderId = loader.getId();
			// The finished loader is destroyed, so the next restartLoader with the same id runs a
			// new request.
			loaderManagerHelper.destroyLoader(loaderId);
			// These -1 defaults mark a missing result, so a null data leads to the failure branch
			// below through status -1.
			int status = -1;
			int errorCode = -1;
			LoadResultCode code = null;
			if (data != null) {
				status = data.getStatus();
				code = data.getResultCode();
				if (code != null) {errorCode = code.getCode();}
			}
			// Balance results skip hideProgress and the generic error alert. Balance can run
			// alongside the OTP resend, so that loader owns the progress dialog. onBalanceLoaded gets
			// null unless the status is 0.
			if(loaderId == 11){
				Log.i(logTag, "in onLoadFinished() GET_BALANCE STATUS : "+status);
				@SuppressWarnings("unchecked")
				Map<String, String> responsesMap = (Map<String, String>) (status == 0 ? data.getData() : null);
				onBalanceLoaded(responsesMap);
			} else {
				hideProgress();
				// Statuses -1, 2, 3, 4 and 5 all show the try-again alert with code 1. A failed
				// registration also resets stored registration, and a failed resend clears the
				// flag so Resend can be tapped again.
				if (status == -1 || status == 5 || status  == 4 || status  == 2 || status  == 3) {
					if(loaderId == 1){PaymentUtils.resetRegistration(preferenceStore);}
					if(loaderId == 5){resendRequested = false;}
					AlertHelper.showAlert(getActivity(),
							getString(R.string.branotia_error_title),
							getString(R.string.branotia_try_again),
							alertListener, true,1);
					return;
				}
				switch (loaderId) {
				case 1:
					Log.i(logTag, "in onLoadFinished() GET_CUSTOMER_ID STATUS : "+status);
					// Set for every registration reply that gets this far, so onCreateView stops
					// forcing re-registration on later entries.
					preferenceStore.putBoolean("branotia_migration_for_rbi",true);
					if (status == 0) {
						try {
							@SuppressWarnings("unchecked")
							Map<String, String> responsesMap = (Map<String, String>) data.getData();
							if (responsesMap != null) {
								// customerId and mkAccessTokenReg are passed to every later
								// service call in loaderFactory, and they are stored so later
								// entries take the hasCustomerId path.
								customerId = (String) responsesMap.get("customer_id");
								String merchantName = (String) responsesMap.get("merchant_name");
								mkAccessTokenReg=(String) responsesMap.get("mk_access_token_reg");
								config.setMerchantName(merchantName);
								final String globalCustomerId = (String) responsesMap.get("global_customer_id");
								preferenceStore.putString("branotia_global_customer_id",globalCustomerId);
								preferenceStore.putString("branotia_customer_id",customerId);
								preferenceStore.putString("branotia_merchant_name",merchantName);
								preferenceStore.putString("branotia_mk_accesstoken_reg",mkAccessTokenReg);
								preferenceStore.putBoolean("branotia_hasCustomerID",true);
							}
							// The masked private half is needed only in the registration request,
							// so it is dropped here.
							privateKeyServer = null;
							// Net-banking payments fetch the balance right after registering.
							if(showBalance)
							 loaderManagerHelper.restartLoader(11, null,
										loaderCallbacks).forceLoad();
						} catch (Exception e) {
							// A failure while reading or storing the response undoes registration
							// and shows the try-again alert with code 1.
							PaymentUtils.logException(logTag, e);PaymentUtils.resetRegistration(preferenceStore);
						AlertHelper.showAlert(getActivity(),
									getActivity().getString(R.string.branotia_alert_title),
									getActivity().getString(R.string.branotia_try_again),
									alertListener, true,1);
						}
					} else if (status == 1){ 
						// Error 100 is the loader factory's registration fallback. Other status 1
						// results go to 2524 handling, or to handleError when a result code is
						// present.
						if(data.getErrorCode() == 100){PaymentUtils.resetRegistration(preferenceStore);
							AlertHelper.showAlert(getActivity(),
									getActivity().getString(R.string.branotia_alert_title),
									getActivity().getString(R.string.branotia_try_again),
									alertListener, true,100);
						}
						else if(errorCode == 2524)
							AlertHelper.showAlert(getActivity(),
									getString(R.string.branotia_alert_title),
									getString(R.string.branotia_err_2524),
									alertListener, true,errorCode);
						else if(code!=null)handleError(errorCode, showBalance);
					}
					break;
				case 2:
					Log.i(logTag, "in onLoadFinished() VERIFY_OTP STATUS : "+status);
					if (status == 0) {
						@SuppressWarnings("unchecked")
						Map<String, String> responsesMap = (Map<String, String>) data.getData();
						boolean isPINSetup = false;
						String pinUId= null;
						String serverKeyFragment = null;
						if (responsesMap != null) {
							// Boolean.parseBoolean returns false for a missing or non-"true"
							// value, so the PIN counts as not set up unless the server says
							// "true".
							isPINSetup = Boolean.parseBoolean(responsesMap.get("is_pin_setup"));
							pinUId = (String) responsesMap.get("pin_uid");
							// Only a customer whose PIN is already set up is marked verified and
							// gets the server key fragment. For any other customer the fragment
							// stays null.
							if(isPINSetup){preferenceStore.putBoolean("branotia_isVerified", true);serverKeyFragment = responsesMap.get("private_key_server_fragment");}
						}
						// Both values are written whether or not the response map was null, so a
						// null map stores is_pin_setup as false.
						preferenceStore.putBoolean("branotia_is_pin_setup", isPINSetup);
						preferenceStore.putInt("branotia_pref_landing_screen_state", 2);
						handler.sendMessage(handler.obtainMessage(
								1,
								new String[]{serverKeyFragment,pinUId}));
					} else if (status == 1) {
						// 2506 and 2513 clear the entered OTP. The 2506 text depends on whether
						// this is a net-banking payment.
						if(errorCode == 2506){
							otpInput.setText("");
							AlertHelper
									.showAlert(
											getActivity(),
											getString(R.string.branotia_alert_title),
											showBalance?getString(R.string.branotia_err_2506):getString(R.string.branotia_err_2506_cards, PaymentUtils.formatPhoneNumber(config.getCustomerPhone())),
											alertListener, true, errorCode);
						}
						else if(errorCode == 2513){
							// Unlike the other error alerts, 2513 uses no listener and no code.
							otpInput.setText("");
							AlertHelper
							.showAlert(
									getActivity(),
									getString(R.string.branotia_alert_title),
									getString(R.string.branotia_err_2513),
									null, true, null);
						}
						else if(errorCode == 2515){
							// 2515 keeps the typed OTP in the field.
							AlertHelper
							.showAlert(
									getActivity(),
									getString(R.string.branotia_alert_title),
									getString(R.string.branotia_err_2515),
									alertListener, true, errorCode);
						}
						else handleError(errorCode, showBalance);
					}
					break;

				case 9:
					Log.i(logTag, "in onLoadFinished() CHANGE_PRIMARY_PHONE STATUS : "+status);
					if (status == 0) {
						// Removing the pending flag sends the next entry down the OTP path instead
						// of the phone change.
						preferenceStore.remove("branotia_changePhone");
						if (showBalance)
							loaderManagerHelper.restartLoader(
									11, null,
									loaderCallbacks).forceLoad();
					}else if(status == 1)handleError(errorCode, showBalance);
					break;

				case 5:
					Log.i(logTag, "in onLoadFinished() RESEND_OTP STATUS : "+status);
					if (status == 0) {
						// Every successful send, first or resend, empties the field and focuses it
						// for the new code.
						otpInput.setText("");
						otpInput.requestFocus();
						// The confirmation alert appears only for a user-requested resend, never
						// for the automatic first send.
						if (resendRequested) {
							resendRequested = false;
							AlertHelper.showAlert(
									getActivity(),
									getString(R.string.branotia_alert_title),
									getString(R.string.branotia_resend_msg,PaymentUtils.formatPhoneNumber(config.getCustomerPhone())),
									null, true, null);
						}
					} else if (status == 1) {
						// Cleared on any error, so the Resend button works again after a failure.
						resendRequested = false;
						if(errorCode == 2516)
							AlertHelper.showAlert(getActivity(),
									getString(R.string.branotia_alert_title),
									getString(R.string.branotia_err_2516),
									alertListener, true, errorCode);
						else if(errorCode == 2524)
							AlertHelper.showAlert(getActivity(),
									getString(R.string.branotia_alert_title),
									getString(R.string.branotia_err_2524),
									alertListener, true, errorCode);
						else handleError(errorCode, showBalance);
					}
					break;
					
				default:
					break;
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<PaymentResult> loader) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without prefs, config or a merchant id, the flow ends with a failure event and no view.
		if (preferenceStore == null || config == null || PaymentUtils.isEmpty(merchantId)) {
			final String message = getString(R.string.branotia_failed_retry);
			final PaymentError error = PaymentUtils.createPaymentError(showBalance,allowChange,PaymentErrorType.UNKNOWN_ERROR,message);
			if (config != null)
				PaymentUtils.sendResult(config.getResultCallback(), error, config.getTransactionInfo(),
						config.getExtraData());
			AnalyticsTracker.getInstance().trackFailure(getActivity(), paymentId, "FAILED", "SDK", 6502,
					getString(R.string.branotia_payment_failed));
			return null;
		}
		// From here on, config and preferenceStore are non-null and merchantId is non-empty.
		final View v = inflater.inflate(R.layout.mk_fragment_verify_otp, container, false);
		final String subTitle = getString(R.string.branotia_toolbar_title) + "\n" + getString(R.string.branotia_toolbar_title1);
		setupToolbar(v, subTitle, "OTP_SCREEN");
		AnalyticsTracker.getInstance().trackEvent(paymentId, "FTU_SETUP_CODE_SCREEN",
				"ENTRY");
		MinkasuTextView infoLbl = (MinkasuTextView) v.findViewById(R.id.lblOTP);
		// These three stored flags choose which loader starts below.
		boolean hasCustomerId = preferenceStore.getBoolean("branotia_hasCustomerID", false);
		boolean isVerified = preferenceStore.getBoolean("branotia_isVerified", false);
		boolean changePrimaryPhone = preferenceStore.getBoolean("branotia_changePhone", false);
		
		 // Customers registered before the RBI migration have to register again
		 if (hasCustomerId && !preferenceStore.getBoolean("branotia_migration_for_rbi",false))
		 {
			 // After the reset, the customer is handled as new, and loader 1 registers again
			 // below.
			 PaymentUtils.resetRegistration(preferenceStore);
			 customerId = null;
			 mkAccessTokenReg = null;
			 hasCustomerId = false;
		 }
		 
		// Entry flow: without a customer id, register (loader 1). With a pending phone change, use
		// loader 9. If not yet verified, send the OTP (5), plus the balance (11) for net banking
		// payments. If already verified, nothing loads.
		showProgress(getString(R.string.branotia_progress_message_1));
		if (hasCustomerId) {
			if (changePrimaryPhone) {
				loaderManagerHelper.restartLoader(9,
						null, loaderCallbacks).forceLoad();
			} else {
				if (!isVerified) {
					// The balance loader starts before the OTP send, and both run. The balance
					// branch in onLoadFinished leaves the progress dialog to loader 5.
					if(showBalance)loaderManagerHelper.restartLoader(11, null, loaderCallbacks).forceLoad();
					loaderManagerHelper.restartLoader(5, null, loaderCallbacks).forceLoad();
				} else {
					hideProgress();
				}
			}
		} else {
			loaderManagerHelper.restartLoader(1, null, loaderCallbacks).forceLoad();
		}
		// The label shows the customer phone from config in formatted form.
		infoLbl.setText(getString(R.string.branotia_lblOTP,PaymentUtils.formatPhoneNumber(config.getCustomerPhone())));
		final MinkasuTextView pwrdByLabel = (MinkasuTextView)v.findViewById(R.id.lblQuest);
		pwrdByLabel.setText(getString(R.string.branotia_lbl_ptr_bank, config.getBankConfig().getBankName()));
		// otpInput is assigned inside the argument, so the field is set before configureInput runs
		// on it and before the watcher is built.
		PinFieldHelper.configureInput(otpInput = (MinkasuEditText) v.findViewById(R.id.txtOtp));
		// The 1 is the type that otpCallback switches on.
		otpWatcher = new PinTextWatcher(1, otpInput, null, 6, otpCallback);
		verifyButton = (MinkasuButton) v.findViewById(R.id.btnVerifyOTP);
		// The button starts disabled and is enabled only by the watcher callback.
		PinFieldHelper.setButtonEnabled(false, verifyButton);
		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The length is checked again on click, so a field without exactly 6 characters
				// never starts loader 2.
				if (otpInput == null || otpInput.getText() == null
						|| otpInput.getText().length() != 6) {
					AlertHelper.showAlert(getActivity(),
							getString(R.string.branotia_alert_title),
							getString(R.string.branotia_otp_empty), null,
							true, null);
					return;
				}
				showProgress(getString(R.string.branotia_progress_message_1));
				loaderManagerHelper.restartLoader(2, null, loaderCallbacks)
						.forceLoad();
			}
		});
		MinkasuButton btnResendOTP = (MinkasuButton) v.findViewById(R.id.btnResendOTP);
		btnResendOTP.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This blocks repeated taps while a resend is in flight. The flag is cleared when
				// the resend finishes.
				if (!resendRequested) {
					// The flag is set before the loader starts, so a second tap during the request
					// does nothing.
					resendRequested = true;
					showProgress(getString(R.string.branotia_progress_message_1));
					loaderManagerHelper.restartLoader(5, null,
							loaderCallbacks).forceLoad();
				}
			}
		});
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The widget references are released with the view. onResume and onPause check otpInput
		// for null before using it.
		otpInput = null;
		verifyButton = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A screen that made no view (its failure already reported) has no OTP field.
		if (otpInput == null) return;
		if (otpInput.getText() != null) {
			int len = otpInput.getText().length();
			// The cursor goes to the end of any restored text. A complete 6-digit code keeps the
			// keyboard hidden, and anything shorter takes focus.
			otpInput.setSelection(len);
			if (len == 6) {
				otpInput.clearFocus();
				PaymentUtils.hideKeyboard(getActivity(), otpInput);
			} else {
				otpInput.requestFocus();
			}
		}
		// Adding the watcher here pairs with its removal in onPause, so each resume attaches it
		// once.
		otpInput.addTextChangedListener(otpWatcher);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PaymentUtils.hideKeyboard(getActivity(), otpInput);
		if (otpInput != null)
			otpInput.removeTextChangedListener(otpWatcher);
		// Any open progress dialog is dismissed when the screen leaves the foreground.
		hideProgress();
	}
	
	@Override
	public void onPinError(int errorCode, Object args) {
		// Code 100 matches the alert code used for the registration fallback. It ends the payment
		// as a failure with code 6503, and every other code goes to the base class.
		if (errorCode == 100) {
			PaymentUtils.hideKeyboard(getActivity(), otpInput);
			PaymentError error = PaymentUtils.createPaymentError(showBalance,allowChange,PaymentErrorType.UNKNOWN_ERROR, getString(R.string.branotia_internal_error));
			PaymentUtils.finishWithFailure(getActivity(), preferenceStore, paymentId, config, error, showBalance, allowChange, true, "FAILED", "SDK", 
					6503, getString(R.string.branotia_payment_failed));
		} else super.onPinError(errorCode, args);
	}
	
}
