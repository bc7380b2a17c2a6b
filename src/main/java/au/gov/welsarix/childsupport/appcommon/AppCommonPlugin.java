/*
 * Bridges JavaScript calls from the hybrid app to native Android work through Capacitor: proxied
 * REST calls to BuildConfig.API_ENDPOINT, a payment add-card flow in an overlay WebView, document
 * download and viewing, and a capture or pick, crop, check and upload pipeline for documents.
 * Requests go through one HttpsConnectionManager, with URLs from buildApiUrl and headers from
 * buildApiHeaders, which adds a bearer token from MyGovOauthClient when asked. Upload flows save
 * the PluginCall before asking for permissions or starting an activity, because the results come
 * back later in handleRequestPermissionsResult and handleOnActivityResult, which read it through
 * getSavedCall. Fields such as dlsHeaders and the add-card session values carry state between
 * these asynchronous steps and are cleared when a flow ends.
 */
package au.gov.welsarix.childsupport.appcommon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;
import au.gov.welsarix.childsupport.appcommon.appcommonplugin.R;
import au.gov.welsarix.childsupport.auth.MyGovOauthClient;
import au.gov.welsarix.childsupport.auth.TokenExpiredException;
import au.gov.welsarix.childsupport.network.HttpCallbackResponse;
import au.gov.welsarix.childsupport.network.HttpResponse;
import au.gov.welsarix.childsupport.network.HttpsConnectionManager;
import au.gov.welsarix.childsupport.utils.FileUtility;

import com.getcapacitor.FileUtils;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.plugin.camera.CameraUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Encapsulate native methods for the hybrid app
 */
@NativePlugin(requestCodes = {
	AppCommonPlugin.REQUEST_PHOTO,
	AppCommonPlugin.REQUEST_EDIT,
	AppCommonPlugin.REQUEST_FILE,
	CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
})
public class AppCommonPlugin extends Plugin {

	private static final String TAG = AppCommonPlugin.class.getSimpleName();

	// Relative path; buildApiUrl appends it directly to API_ENDPOINT.
	static final String UPLOAD_URL = "/csp_api/document/upload";

	// Request codes listed in the NativePlugin annotation so Capacitor routes their results back
	// to this plugin; REQUEST_PHOTO and REQUEST_FILE also serve as permission request codes that
	// pick what to relaunch after a grant.
	static final int REQUEST_PHOTO = 101;
	static final int REQUEST_EDIT = 104;
	static final int REQUEST_FILE = 105;

	public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	
	// Add Card Web view fields
	private String addCardSessionId;
	// Session id and SST come from the addCard response, are sent back in the newCardId PUT, and
	// are nulled by cleanupAddCardViewData.
	private String addCardSST;
	// Overlay view, attached to the bridge WebView's parent while the add-card form is shown and
	// null otherwise.
	private WebView addCardWebView;
	// The add-card call stays pending across the GET, the form and the PUT; it is settled by
	// finalisation, the close button or a load error.
	private PluginCall savedAddCardCall;
	private FloatingActionButton closeAddCardButton;
	// Created lazily on first show and reused afterwards.
	private ProgressDialog progressDialog;

	// Fixed switches read by processCameraImage: because crop is true, camera photos go to the
	// crop activity and the edit branch is reached only when crop is false.
	private final boolean edit = false;
	private final boolean crop = true;
	private final boolean compressPhotos = true;
	// JPEG quality passed to FileUtility.compressFile for camera and crop results.
	private final int photoCompressionQuality = 60;
	private final boolean saveToGallery = false;
	// JSON object of extra headers captured by takePhoto or selectAndUploadFile and read later by
	// uploadFile, which then clears it.
	private String dlsHeaders;
	// Set by showCamera; processCameraImage reads the path and a cancelled REQUEST_EDIT falls back
	// to the URI.
	private String imageFileSavePath;
	private Uri imageFileUri;
	
	// Single manager shared by every request this plugin makes.
	private HttpsConnectionManager httpsConnectionManager = new HttpsConnectionManager();

	/**
	 * This is used to test the Capacitor plugin bridge
	 *
	 * @param call
	 */
	@PluginMethod()
	public void echo(PluginCall call) {
		// Returns the given value unchanged, for checking that the bridge round-trip works.
		String value = call.getString("value");

		JSObject ret = new JSObject();
		ret.put("value", value);

		call.success(ret);
	}

	// The dialog is built on first use with the current activity and reused by later calls; the
	// WebViewClient calls this on page start.
	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
		}
		progressDialog.show();
	}

	// Does nothing if the dialog was never created.
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	// Stores the call, clears any earlier session values, then GETs the addCard endpoint; a
	// non-empty "form" in the reply is shown in the overlay and anything else rejects the call. An
	// exception thrown while starting the request is only logged.
	@PluginMethod()
	public void showAddCardView(final PluginCall call) {
		savedAddCardCall = call;
		String apiUrl = buildApiUrl("/csp_api/payment/addCard", null);
		Headers headers = buildApiHeaders("", true);
		// Cleared first so values left from an earlier attempt cannot be sent by a later
		// finalisation.
		addCardSessionId = null;
		addCardSST = null;
		try {
			httpsConnectionManager.executeApiCall(apiUrl,headers,"GET",null,new HttpCallbackResponse(){
					@Override
					public void onResponse(HttpResponse httpResponse){
						String response = httpResponse.getResponseAsString();
						try {
							JSONObject o = new JSONObject(response);
							// optString gives an empty string for a missing key, which the isEmpty
							// test rejects.
							String form = o.optString("form");
							addCardSessionId =  o.optString("sessionId");
							addCardSST =  o.optString("SST");
							if (form != null && !form.isEmpty()) {
								// Safe to call from this network callback because
								// showAddCardWebView posts its work to the UI thread.
								showAddCardWebView(form);
							} else {
								call.error("Error adding card");
							}
						} catch (Exception e) {
							call.error("Error adding card");
						}
					}

					@Override
					public void onFailure(Exception e){
						call.error("Error adding card");
					}
				}	
			);
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
		}
	}

	// Runs when the overlay navigates to the redirect URL: hides the form at once, PUTs the SST
	// and session id to newCardId, and resolves the saved call with the returned cardId or rejects
	// it.
	private void addFinaliseAddCard() {
		try {
			hideProgressDialog();
			addCardWebView.setVisibility(View.GONE);
			String apiUrl = buildApiUrl("/csp_api/payment/newCardId", null);
			Headers headers = buildApiHeaders("", true);
			JSONObject requestObject = new JSONObject();
			requestObject.put("SST", addCardSST);
			requestObject.put("sessionId", addCardSessionId);
			RequestBody requestBody = httpsConnectionManager.createJSONRequestFromString(requestObject.toString());
			// The answer arrives on a network thread, and only the UI thread may remove the overlay.
			final Runnable cleanup = new Runnable() {
				public void run() {
					cleanupAddCardViewData();
				}
			};
			
			httpsConnectionManager.executeApiCall(apiUrl,headers,"PUT",requestBody,new HttpCallbackResponse(){
					@Override
					public void onResponse(HttpResponse httpResponse){
						String response = httpResponse.getResponseAsString();
						try {
							JSONObject o = new JSONObject(response);
							// A null default makes a missing key reach the error branch; for
							// example {"cardId":"42"} resolves with {cardId:"42"} while {}
							// rejects.
							String cardId = o.optString("cardId", null);
							if (cardId != null) {
								JSObject ret = new JSObject();
								ret.put("cardId", cardId);
								if (savedAddCardCall != null) {
									savedAddCardCall.success(ret);
								}
							} else if (savedAddCardCall != null) { 
								savedAddCardCall.error("Error adding card");
							}
						} catch (Exception e) {
							if (savedAddCardCall != null) {
								savedAddCardCall.error("Error adding card");
							}
						}
						getActivity().runOnUiThread(cleanup);
					}

					@Override
					public void onFailure(Exception e){
						if (savedAddCardCall != null) {
							savedAddCardCall.error("Error adding card");
						}
						getActivity().runOnUiThread(cleanup);
					}		
				}
			);
		} catch (Exception ex) {
			// This path runs on the UI thread, since it is reached from the WebViewClient, so the
			// overlay can be removed directly here and the call is dropped so later handlers skip
			// it.
			Log.e(TAG, String.valueOf(ex.getMessage()));

			if (savedAddCardCall != null) {
				savedAddCardCall.error("Error adding card");
			}
			cleanupAddCardViewData();
			savedAddCardCall = null;
		}
	}

	// Builds the overlay on the UI thread: a WebView with JavaScript and cookies on, a mini close
	// button in its top right corner, and a client that shows progress while pages load, rejects
	// on load errors and catches the redirect URL. The view fills the bridge WebView's parent and
	// loads the form HTML directly.
	@SuppressLint("SetJavaScriptEnabled")
	public void showAddCardWebView(final String formContent) {
		Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Assigned to the field so cleanupAddCardViewData and addFinaliseAddCard can reach
				// the same view.
				addCardWebView = new WebView(getContext());

				// Setup web view settings
				WebSettings webViewSettings = addCardWebView.getSettings();
				webViewSettings.setAllowContentAccess(true);
				webViewSettings.setJavaScriptEnabled(true);
				CookieManager.getInstance().setAcceptCookie(true);
				webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

					// Create close button 
					closeAddCardButton = new FloatingActionButton(getContext());
					closeAddCardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#626272")));
					closeAddCardButton.setSize(FloatingActionButton.SIZE_MINI);
					closeAddCardButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_close_circle));
					// Closing resolves the call with no data, which the web side can read as a
					// cancel, and removes the overlay; it does nothing once no call is pending.
					closeAddCardButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (savedAddCardCall != null) {
								savedAddCardCall.resolve();
								cleanupAddCardViewData();
							}
						}
					});

					// Create layout for close button and put on right top side of web view layout
					RelativeLayout relativeLayout = new RelativeLayout(getContext());
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					closeAddCardButton.setLayoutParams(layoutParams);
					relativeLayout.addView(closeAddCardButton);

					// The button's RelativeLayout is added as a child of the WebView, so it
					// scrolls and goes away with the overlay.
					addCardWebView.addView(relativeLayout);

					addCardWebView.setWebViewClient(new WebViewClient() {

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							showProgressDialog();
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							hideProgressDialog();
						}

						// A load error rejects the call, tears down the overlay and drops the call
						// so no later callback settles it again.
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							super.onReceivedError(view, errorCode, description, failingUrl);
							if (savedAddCardCall != null) {
								savedAddCardCall.error("Error adding card");
							}
							cleanupAddCardViewData();
							savedAddCardCall = null;
							hideProgressDialog();
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return handleOverrideUrlLoading(view, url);
						}

						@TargetApi(Build.VERSION_CODES.N)
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
							return handleOverrideUrlLoading(view, request.getUrl().toString());
						}

						// A substring match on BuildConfig.ADDCARDREDIRECT; returning true stops
						// the WebView from loading the redirect page and starts finalisation,
						// while other URLs load normally.
						private boolean handleOverrideUrlLoading(WebView view, String url) {
							if (url.contains(BuildConfig.ADDCARDREDIRECT)) {
								addFinaliseAddCard();
								return true;
							}
							// Return false if url was not handled.
							return false;
						}

					});

					ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					addCardWebView.setLayoutParams(webViewLayoutParams);

					// The overlay sits above the bridge WebView as a sibling in the same parent,
					// which is where cleanupAddCardViewData looks for it.
					ViewGroup root = (ViewGroup)getBridge().getWebView().getParent();
					root.addView(addCardWebView);
					addCardWebView.loadData(formContent , "text/html", "utf-8");
			}
		});	
	}

	// Converts density-independent units to pixels, adding 0.5 so a later cast rounds to nearest;
	// for example 16 at density 2.75 gives 44.5.
	private float getPixels(int value) {
		return value * getContext().getResources().getDisplayMetrics().density + 0.5f;
	}

	// Removes and destroys the overlay; the finally block clears the view and session fields even
	// when removal throws. It touches views, so callers run it on the UI thread.
	private void cleanupAddCardViewData() {
		try {
			if(addCardWebView != null) {
				ViewGroup root = (ViewGroup)getBridge().getWebView().getParent();
				// More than one child means the overlay is still attached next to the bridge
				// WebView.
				if (root.getChildCount() > 1) {
					root.removeView(addCardWebView);
				}
				addCardWebView.destroy();
			}
		} catch (Exception ex) {
			// Catch and ignore any exception
		} finally {
			addCardWebView = null;
			addCardSessionId = null;
			addCardSST = null;
		}
	}
	
	/**
	* Get hybrid app settings
	*
	* @param call
	*/
	@PluginMethod()
	public void getAppConfig(PluginCall call) {
		// Returns build-time constants so the web layer uses the same endpoint and environment as
		// the native code.
		JSObject ret = new JSObject();
		ret.put("apiEndpoint", BuildConfig.API_ENDPOINT);
		ret.put("buildEnvironment", BuildConfig.BUILD_TYPE);
		ret.put("raetContext", BuildConfig.RAET_CONTEXT);
		ret.put("raetDomain", BuildConfig.RAET_DOMAIN);
		ret.put("logLevel", BuildConfig.LOGLEVEL);
		call.success(ret);
	}

	// Proxies a request for the web layer: "url" is a path under API_ENDPOINT, "urlParams" and
	// "headers" are JSON objects of strings, and "authenticated" adds the bearer token. Any
	// response received resolves with its body and status code; transport failures reject with the
	// exception message.
	@PluginMethod()
	public void makeApiRequest(final PluginCall callback) {
		final String urlRequest = callback.getString("url");
		final String method = callback.getString("method");
		final String requestBody = callback.getString("requestBody");
		final String params = callback.getString("headers");
		// Defaults to false, so requests go out without a token unless the caller asks for one.
		final Boolean isSecured = callback.getBoolean("authenticated", false);
		String urlParams = callback.getString("urlParams");
		
		String apiUrl = buildApiUrl(urlRequest, urlParams);
		Headers headers = buildApiHeaders(params, isSecured);
		try
		{
			RequestBody body = null;
			// A body is attached only for a non-empty string and is sent as JSON.
			if (requestBody != null && !"".equals(requestBody)) {
				body = httpsConnectionManager.createJSONRequestFromString(requestBody);
			}
			httpsConnectionManager.executeApiCall(apiUrl,headers,method,body,new HttpCallbackResponse(){
					@Override
					public void onResponse(HttpResponse httpResponse){
						JSObject ret = new JSObject();
						ret.put("responseBody", httpResponse.getResponseAsString());
						ret.put("response", httpResponse.getStatusCode());
						callback.success(ret);
					}

					@Override
					public void onFailure(Exception e){
						callback.error(e.getMessage());
					}		
				}
			);
		} catch (Exception ex) {
			callback.error(ex.getMessage());
		}
	}

	// Turns a JSON object of header names to string values into okhttp Headers; for example
	// {"X-Id":"7"} gives "X-Id: 7". A parse failure or a non-string value stops the loop and logs,
	// keeping any headers already added.
	private Headers buildApiHeaders(String params, boolean isSecured) {
		Headers.Builder headersBuilder = new Headers.Builder();
		if (params != null && !"".equals(params)) {
			try {
				JSONObject obj = new JSONObject(params);
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = (String)obj.get(key);
					headersBuilder.add(key, value);
				}
			} catch (Exception ex) {
				Log.i(TAG, "Error parsing params");
			}
		}

		// The bearer token is added only for a session of the matching login type. An expired
		// token triggers a logout, and the request still goes out without Authorization.
		if (isSecured) {
			MyGovOauthClient client = MyGovOauthClient.getInstance();
			if ("MYGOV".equals(client.getLoginType())) {
				String token  = null;
				try {
					token = client.getAuthenticationToken();
					if(token != null) {
						headersBuilder.add("Authorization", "Bearer " + token);
					}
				} catch (TokenExpiredException ex) {
					logoutWithMessage("Logged in session expired");
				}
			}
		}
		return headersBuilder.build();
	}

	// Concatenates API_ENDPOINT and path, so the path must begin with "/", then adds each
	// urlParams entry as an encoded query parameter; for example path "/csp_api/x" with {"q":"a
	// b"} gives ".../csp_api/x?q=a%20b".
	private String buildApiUrl(String path, String urlParams) {
		Uri.Builder uriBuilder = Uri.parse(BuildConfig.API_ENDPOINT + path).buildUpon();
		if(urlParams != null && !"".equals(urlParams)) {
			try {
				JSONObject params = new JSONObject(urlParams);
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = (String)params.get(key);
					uriBuilder.appendQueryParameter(key, value).build();
				}
			} catch (Exception ex) {
				Log.i(TAG, "Error parsing params");
			}
		}
		return uriBuilder.build().toString();

	}

	// Downloads a document into the app's external Pictures directory unless a non-empty copy is
	// already there, then opens it in an external viewer. The name gets an extension from the mime
	// type when it has none: "statement" with no mimeType becomes "statement.pdf" as
	// application/pdf, while "letter.png" keeps its name and takes image/png from its extension.
	@PluginMethod()
	public void viewDocumentFromUrl(final PluginCall callback) {
		final String fileName = callback.getString("fileName");
		final String headers = callback.getString("headers");
		final String urlRequest = callback.getString("url");
		final String mimeType = callback.getString("mimeType");
		if (fileName == null || urlRequest == null) {
			callback.error("Error downloading file");
			return;
		}
		// Encoding everything except "/" lets names with spaces or other special characters still
		// yield their extension.
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName, "/"));
		String newMimeType = mimeType;  
		if (extension == null || extension.isEmpty()) {
			if (newMimeType == null) {
				newMimeType = "application/pdf";
			}
			extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(newMimeType);
		}
		if (newMimeType == null) {
			newMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		// A leading dot makes the endsWith test and the appended suffix agree, so "a.pdf" is not
		// renamed to "a.pdf.pdf".
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		String fullFileName = fileName;
		if (!fileName.endsWith(extension)) {
			fullFileName += extension;
		}
		File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File file = new File(dir.getPath(), fullFileName);
		// Canonical paths reject names that resolve outside the directory, such as "../x.pdf".
		if (!isInsideDirectory(dir, file)) {
			callback.error("Error downloading file");
			return;
		}
		// Check if file exists and length is > 0. If it does, dont call api
		if (!file.exists() || file.length() == 0) {
			// The loadingFile and loadedFile events let the web layer show progress; loadedFile
			// also fires when the cached copy is used.
			notifyListeners("loadingFile", new JSObject());
			String urlByRefApiUrl = buildApiUrl(urlRequest, null);
			Headers urlByRefHeaders = buildApiHeaders(headers, true);
			// downloadFile returns its result directly, so the file can be checked straight after.
			boolean success = httpsConnectionManager.downloadFile(urlByRefApiUrl, urlByRefHeaders, file, newMimeType);
			if (!success) {
				callback.error("Error downloading file");
				return;
			}
		}	
		notifyListeners("loadedFile", new JSObject());
		if (file.exists() && file.length() > 0) {
			String appId = getAppId();
			Uri uri = null; 
			try {
				// FileProvider needs an authority registered for this app, built here as the app
				// id plus ".fileprovider".
				uri = FileProvider.getUriForFile(getActivity(), appId + ".fileprovider", file);
			} catch (Exception e) {
				// There is no handling here as we deal with finding the file below if there is an error creating the uri
			}
			// When no FileProvider URI can be made, the media scanner supplies a URI instead; a
			// null one from the scan makes viewImageFromUri reject the call.
			if (uri == null) {
				final String finalnewMimeType = newMimeType;
				MediaScannerConnection.scanFile(getContext(),
				new String[] { file.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						viewImageFromUri(uri, finalnewMimeType, callback);
					}
				});
			} else {
				viewImageFromUri(uri, newMimeType, callback);
			}
		} else {
			callback.error("Error downloading file");
		}
	}
	
	// Appending the separator stops a sibling with a shared prefix, such as "/data/PicturesX/f"
	// against "/data/Pictures", from passing; the directory itself and any IOException give false.
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// Grants read access on the URI, starts an ACTION_VIEW activity and resolves {success:true}
	// once it launches; a null URI or no matching viewer rejects with "Unable to open file".
	private void viewImageFromUri(Uri uri, String newMimeType, PluginCall callback) {
		try {
			if (uri != null) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				getContext().grantUriPermission(getContext().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, newMimeType);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				getActivity().startActivity(intent);
				JSObject ret = new JSObject();
				ret.put("success", true);
				callback.success(ret);
			} else {
				callback.error("Unable to open file");
			}
		} catch (ActivityNotFoundException e) {
			callback.error("Unable to open file");
		}
	}

	@PluginMethod()
	public void selectAndUploadFile(final PluginCall call) {
		// Saved for uploadFile, which runs only after the picker returns.
		dlsHeaders = call.getString("headers");
		
		// Saved before the permission check, because a permission prompt resumes in
		// handleRequestPermissionsResult, which needs the call.
		saveCall(call);

		if (checkFilePermissions(call)) {
			showFilePicker(call);
		}
	}

	public void showFilePicker(PluginCall call) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/tiff", "image/tif", "application/pdf"});

		intent.putExtra("return-data", true);
		startActivityForResult(call, intent, REQUEST_FILE);
	}

	// Creates an output file, points the camera at its FileProvider URI and records the path and
	// URI for processCameraImage; when no camera activity resolves, nothing is started.
	private void showCamera(PluginCall call) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			try {
				String appId = getAppId();
				File photoFile = CameraUtils.createImageFile(getActivity(), false);
				imageFileSavePath = photoFile.getAbsolutePath();
				imageFileUri = FileProvider.getUriForFile(getActivity(), appId + ".fileprovider", photoFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
			} catch (Exception e) {
				call.error("Error taking photo", e);
				return;
			}
			startActivityForResult(call, intent, REQUEST_PHOTO);
		}
	}

	// Starts the crop library's own source picker, so the result arrives under
	// CROP_IMAGE_ACTIVITY_REQUEST_CODE; a padding ratio of 0 makes the first crop window cover the
	// whole image.
	private void showGalleryOrPhoto(PluginCall call) {
		try {
			CropImage.activity()
			.setGuidelines(CropImageView.Guidelines.ON)
			.setInitialCropWindowPaddingRatio(0f)
			.start(getActivity());
		} catch (Exception ex) {

		}
	}

	@PluginMethod()
	public void takePhoto(final PluginCall call) {
		dlsHeaders = call.getString("headers");

		// Checked before saving the call, so a device without a camera rejects immediately.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			call.error("No camera");
			return;
		}

		saveCall(call);

		if (checkCameraPermissions(call)) {
			showGalleryOrPhoto(call);
		}
	}
	
	/**
	* Return LOCAL or MYGOV as the authentication mode
	*
	* @param call containing information from the JavaScript call
	*/
	@PluginMethod()
	public void getAuthenticationMode(PluginCall call) {
		JSObject mode = new JSObject();
		if ("LOCAL".equals(MyGovOauthClient.getInstance().getLoginType())) {
			mode.put("authenticationMode", "LOCAL");
		} else {
			mode.put("authenticationMode", "MYGOV");
		}
		call.success(mode);
	}

	@PluginMethod()
	public void isAuthenticated(PluginCall call) {
		JSObject ret = new JSObject();
		ret.put("authenticated", MyGovOauthClient.getInstance().isAuthenticated());
		call.success(ret);
	}

	@PluginMethod()
	public void logout(PluginCall call) {
		String errorMessage = call.getString("error");
		JSObject ret = new JSObject();
		logoutWithMessage(errorMessage);
		ret.put("success", true);
		call.success(ret);
	}

	// Ends the OAuth session and starts the activity MyGovOauthClient names for after logout;
	// LOGIN_ERROR is added only for a non-empty message.
	private void logoutWithMessage(String errorMessage) {
		MyGovOauthClient myGovOauthClient = MyGovOauthClient.getInstance();
		myGovOauthClient.logout();
		Intent intent = new Intent(getActivity(), myGovOauthClient.getActivityClassToReturnToAfterLogout());
		if (errorMessage != null && !"".equals(errorMessage)) {
			intent.putExtra("LOGIN_ERROR", errorMessage);
		}
		getActivity().startActivity(intent);
	}

	@Override
	protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
		PluginCall savedCall = getSavedCall();

		if (savedCall == null) {
			return;
		}

		for (int i = 0; i < grantResults.length; i++) {
			int result = grantResults[i];
			String permission = permissions[i];
			if (result == PackageManager.PERMISSION_DENIED) {
				Log.d(TAG, "User denied permission: " + permission);
				savedCall.error("Permission denied");
				return;
			}
		}

		if (requestCode == REQUEST_PHOTO) {
			showGalleryOrPhoto(savedCall);
		} else if (requestCode == REQUEST_FILE) {
			showFilePicker(savedCall);
		}
	}

	@Override
	protected void handleOnActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.handleOnActivityResult(requestCode, resultCode, intent);
		final PluginCall savedCall = getSavedCall();

		if (savedCall == null) {
			return;
		}

		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(intent);
			if (resultCode == Activity.RESULT_OK) {
				final Uri resultUri = result.getUri();
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						// The crop request code is passed on so processFile compresses the image
						// and defaults its type to image/jpeg.
						processFile(savedCall, resultUri, requestCode);
					}
				});
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				savedCall.error("Error updating image");
			} else {
				savedCall.resolve();
			}
		} else if (requestCode == REQUEST_EDIT) {
			// A cancelled edit still uploads the original camera photo through imageFileUri; a
			// completed edit uses the edited image's URI.
			if (resultCode != Activity.RESULT_OK) {
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						processFile(savedCall, imageFileUri, requestCode);
					}
				});
			} else {
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						processFileFromIntent(savedCall, intent, requestCode);
					}
				});
			}
		} else {
			if (resultCode != Activity.RESULT_OK) {
				savedCall.resolve();
				return;
			}

			if (requestCode == REQUEST_PHOTO) {
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						processCameraImage(savedCall, intent);
					}
				});
			} else if (requestCode == REQUEST_FILE) {
				// A picker that returns OK with no intent is treated like a cancel.
				if (intent == null) {
					savedCall.resolve();
					return;
				}

				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						processFileFromIntent(savedCall, intent, requestCode);
					}
				});
			}
		}
	}

	// Takes the chosen content from the intent's data URI.
	public void processFileFromIntent(final PluginCall call, final Intent intent, final int requestCode) {
		final Uri fileUri = intent.getData();
		processFile(call, fileUri, requestCode);
	}

	// Finds a file path for the URI, copying the content to a temporary file if no path can be
	// found, works out the mime type, rejects types other than pdf, png, tiff and jpeg, compresses
	// camera and crop images, checks the size and uploads. Temporary copies are deleted after a
	// successful upload; any exception rejects with "Error uploading file".
	public void processFile(final PluginCall call, final Uri fileUri, final int requestCode) {
		try {
			notifyListeners("uploadingFile", new JSObject());
			String path = null;
			String mimeType = null;
			Boolean deleteFileAfterUpdate =  false;
			try {
				path = FileUtils.getFileUrlForUri(getContext(), fileUri);
			} catch (Exception ex) {
				// If no file path can be resolved, the content is copied into a temp file below
			}
			if (path != null) {
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path, "/"));
				// Lower-casing lets "SCAN.JPG" map to image/jpeg.
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			} else {
				String originalFilename = FileUtility.getFilenameFromUri(getActivity(), fileUri);
				Uri file = FileUtility.createTempFileFromInputStream(getActivity(),fileUri,originalFilename);
				if (file == null) {
					call.error("Error processing file");
					return;
				}
				deleteFileAfterUpdate = true;
				path = file.getPath();
				// The original display name is tried first because the temporary file's path may
				// not keep its extension.
				String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(originalFilename, "/"));
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
				if (mimeType == null) {
					extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(path, "/"));
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
				}
			}
			if (mimeType == null) {
				// When no type can be found, a picked file is taken as a PDF and a camera, edit or
				// crop image as JPEG.
				if (requestCode == REQUEST_FILE) {
					mimeType = "application/pdf";
				} else if (requestCode == REQUEST_PHOTO || requestCode == REQUEST_EDIT || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { 
					mimeType = "image/jpeg";
				}
			}
			if (!(mimeType.equals("application/pdf") || mimeType.equals("image/png") || mimeType.equals("image/tiff") || mimeType.equals("image/jpeg"))) {
				call.error("Invalid file type. Accepted formats are pdf, png, tiff and jpeg");
				return;
			}
			
			File file = new File(path);
			
			if (requestCode == REQUEST_PHOTO || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { 
				// Compression runs before the size check, so the limit applies to the file as
				// compressFile leaves it.
				FileUtility.compressFile(path, file, photoCompressionQuality);
			}

			// Check the file size
			if (file.length() > (5 * 1024 * 1024)) {
				call.error("Unable to upload file. File must be less than 5MB");
				return;
			}
			
			uploadFile(call, file, mimeType, deleteFileAfterUpdate);
		} catch (Exception ex) {
			call.error("Error uploading file");
		}
	}

	public void processCameraImage(final PluginCall call, final Intent intent) {
		// File.length is 0 for a missing file as well as an empty one, so both resolve the call
		// with no data.
		File photoFile = new File(imageFileSavePath);
		if (photoFile.length() == 0) {
			call.resolve();
			return;
		}
		
		// The outer condition covers the whole chain; with crop true the photo goes to cropImage
		// and comes back through the crop request code.
		if (compressPhotos)
			if (crop) {
				cropImage(call, photoFile);
			} else if (edit) {
				editImage(call,photoFile);
			} else {
				uploadFile(call,photoFile, "image/jpeg", false);
			}
	}

	// Opens the crop activity on the captured file; its result comes back under
	// CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	private void cropImage(final PluginCall call, final File photoFile) {
		try {
			CropImage.activity(Uri.fromFile(photoFile))
			.setGuidelines(CropImageView.Guidelines.ON)
			.setInitialCropWindowPaddingRatio(0f)
			.start(getActivity());
		} catch (Exception ex) {

		}
	}

	// The media scan supplies a content URI for the photo, which is handed to an ACTION_EDIT
	// activity with read and write grants and a new file as its output; the result comes back as
	// REQUEST_EDIT.
	private void editImage(final PluginCall call, final File photoFile) {
		try {
			MediaScannerConnection.scanFile(getContext(), new String[]{photoFile.getAbsolutePath()}, null, (String path, Uri uri) -> {
				try {
					if (uri != null) {
						Intent editActivityIntent = new Intent(Intent.ACTION_EDIT);
						editActivityIntent.setDataAndType(uri, "image/*");
						Uri newUri = Uri.fromFile(CameraUtils.createImageFile(getActivity(), false));
						editActivityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						editActivityIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						editActivityIntent.putExtra(MediaStore.EXTRA_OUTPUT,newUri);
						startActivityForResult(call, editActivityIntent, REQUEST_EDIT);
					} else {
						call.error("Unable to open file");
					}
				} catch (Exception ex) {
					call.error("Unable to open file");
				}
			});
		} catch (Exception ex) {
			call.error("Error editing image");
		}
	}
	
	// Uploads the file with the saved extra headers and a bearer token, resolving with the
	// response body. Headers are built before the request starts, so clearing the shared fields at
	// the end does not affect the request in progress.
	private void uploadFile(final PluginCall callback, final File file, String mimeType, final Boolean deleteFileAfterUpdate) {
		notifyListeners("uploadingFile", new JSObject());
		String apiUrl = buildApiUrl(UPLOAD_URL, null);
		Headers headers = buildApiHeaders(dlsHeaders, true);
		try {
			httpsConnectionManager.uploadFile(apiUrl,headers,file,mimeType,new HttpCallbackResponse(){
					@Override
					public void onResponse(HttpResponse httpResponse){
						try {
							notifyListeners("loadedFile", new JSObject());
							String responseMessage = httpResponse.getResponseAsString();
							JSObject ret = new JSObject();
							ret.put("responseBody", responseMessage);
							callback.success(ret);
							// Only temporary copies made by processFile are deleted, and only
							// after a response arrives.
							if (deleteFileAfterUpdate && file.exists()) {
								file.delete();
							}
						} catch (Exception ex) {
							notifyListeners("loadedFile", new JSObject());
							callback.error(ex.getMessage());
						}
					}

					@Override
					public void onFailure(Exception e){
						callback.error(e.getMessage());
					}		
				}
			);
		} catch (Exception ex) {
			callback.error(ex.getMessage());
		}
		dlsHeaders = null;
		imageFileSavePath = null;
		imageFileUri = null;
	}

	private boolean checkCameraPermissions(PluginCall call) {
		// Asks for read storage as well as the two permissions checked; false means the flow
		// carries on in handleRequestPermissionsResult under REQUEST_PHOTO.
		if (!hasPermission(Manifest.permission.CAMERA) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			pluginRequestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PHOTO);
			return false;
		}
		return true;
	}

	private boolean checkFilePermissions(PluginCall call) {
		// Asks for storage and camera permissions before the file picker; false means the picker
		// opens from handleRequestPermissionsResult under REQUEST_FILE.
		if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || !hasPermission(Manifest.permission.CAMERA) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
			pluginRequestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_FILE);
			return false;
		}
		return true;
	}
	
	// Queries the unauthenticated app data endpoint for this platform; for example appId "x" gives
	// ".../csp_api/unauth/appdata/android/x". The response goes to the caller's callback, and a
	// null appId sends nothing.
	public void checkAppUpdate(String appId, HttpCallbackResponse  response ) {
		if (appId == null) {
			return;
		}
		String urlByRefApiUrl = "/csp_api/unauth/appdata/" + "android" + "/" + appId;
		String apiUrl = buildApiUrl(urlByRefApiUrl, null);
		Headers headers = buildApiHeaders("", false);
		try {
			httpsConnectionManager.executeApiCall(apiUrl,headers,"GET",null,response);
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
		}
	}
	
	// Fetches notifications from the unauthenticated endpoint without a token, passing the result
	// to the caller's callback.
	public void checkNotifications(HttpCallbackResponse  response ) {
		String urlByRefApiUrl = "/csp_api/unauth/notifications/";
		String apiUrl = buildApiUrl(urlByRefApiUrl, null);
		Headers headers = buildApiHeaders("", false);
		try {
			httpsConnectionManager.executeApiCall(apiUrl,headers,"GET",null,response);
		} catch (Exception ex) {
			Log.e(TAG, String.valueOf(ex.getMessage()));
		}
	}
}
