/*
 * Asks the server to send a password reset for the typed email address and reports the outcome in
 * alerts. A click on OK checks the field, then picks one of two background requests depending on
 * Utils.is16mmApp: a map body sent through the RestClientProxy client, or the Mediaset call that
 * answers with an error code. Both show a progress dialog while the request runs. On success, the
 * alert's button tells the hosting activity, through the callback held between onAttach and
 * onDetach, that the flow is done.
 */
package com.evsalix.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.evsalix.MediasetRestClient;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.model.MediasetResponse;
import com.evsalix.rest.RestClientProxy;

import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

@EFragment(R.layout.fragment_forgot_password)
public class ForgotPasswordFragment extends DSFragment
{
	@ViewById(R.id.forgot_email_field)
	EditText emailField;

	@RestService
	MediasetRestClient mediasetRestClient;

	@Bean
	RestClientProxy restClientProxy;

	public interface ForgotPasswordFragmentCallbacks
	{
		public void forgotPasswordFragmentCompleted();
	}

	private ForgotPasswordFragmentCallbacks mCallbacks = null;

	@Click(R.id.forgot_button_ok)
	void onClickOk()
	{
		// The null check covers a click before the view is bound; an empty or invalid field never
		// starts a request and only shows the missing-email alert.
		if (emailField != null && Utils.isValidString(emailField.getText().toString()))
		{
			if (Utils.is16mmApp())
				mediasetSendNewPasswordRequest();
			else
				sendNewPasswordRequest();
		}
		else
			showAlert(null, getString(R.string.forgot_password_error_email_missing));
	}

	@Background
	void sendNewPasswordRequest()
	{
		showProgressDialog();
		// The body carries the address under the single key email_address; any exception from the
		// call goes to handleRestClientException instead of the completion alert.
		HashMap<String, String> bodyHash = new HashMap<String, String>();
		bodyHash.put("email_address", emailField.getText().toString());

		try
		{
			restClientProxy.getClient().forgotPassword(bodyHash);

			dismissProgressDialog();

			showAlert(null, getString(R.string.forgot_password_message_operation_completed), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (mCallbacks != null)
						mCallbacks.forgotPasswordFragmentCompleted();
				}
			});
		}
		catch (Exception e)
		{
			handleRestClientException(e);
			dismissProgressDialog();
		}
	}

	@Background
	void mediasetSendNewPasswordRequest()
	{
		showProgressDialog();

		try
		{
			MediasetResponse response = mediasetRestClient.rememberPassword(emailField.getText().toString());
			int errorCode = response.getErrorCode();
			// Success needs error code 0 and a result whose upper-case form starts with OK, so a
			// result of "ok sent" passes; code 3 shows the wrong-email alert, and every other
			// answer is thrown so the catch shows the general error.
			if (errorCode == 0 && response.getResult() != null && response.getResult().toUpperCase().startsWith("OK"))
			{
				dismissProgressDialog();

				showAlert(null, getString(R.string.forgot_password_message_operation_completed), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (mCallbacks != null)
							mCallbacks.forgotPasswordFragmentCompleted();
					}
				});
			}
			else if (errorCode == 3)
			{
				dismissProgressDialog();
				showAlert(null, getString(R.string.forgot_password_error_email_wrong));
			}
			else
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			dismissProgressDialog();
			// getString needs the fragment attached, so a fragment removed while the request ran
			// gets no alert.
			if (isAdded())
				showAlert(null, getString(R.string.general_error));
		}
	}

	// Fragment Callbacks Implementation
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		try
		{
			mCallbacks = (ForgotPasswordFragmentCallbacks) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException("Activity must implement ForgotPasswordFragmentCallbacks.");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Drop the reference to the detached activity.
		mCallbacks = null;
	}
}
