/*
 * Fetches and caches the payment provider list and starts payments against the backend. After a
 * successful fetch, getPaymentProvider(handler) answers from the in-memory list. Otherwise it
 * queues the handler, and load starts at most one GetProvidersListTask at a time. That task's
 * onPostExecute fills the cache, records the server's modified time in preferences, then notifies
 * and clears every queued handler. reloadProviders drops the cache and fetches again, initiate
 * posts a payment request and reports through its own handler, and the chosen provider is kept in
 * preferences as JSON.
 */
package com.pelvalia.data.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvalia.App;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UriHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsManager
{
    private static final String TAG = Logger.generateTAG(PaymentsManager.class);

    public interface PaymentProvidersHandler
    {
        void handleResponse(PaymentProvidersResponse response);
    }

    public interface InitiatePaymentHandler
    {
        void handleResponse(InitiatePaymentResponse response);
    }

    public static final String PAYMENT_PROVIDERS_URL = "/payments/api/providerlist/";
    public static final String PAYMENT_INITIATE_URL = "/payments/api/initiate/";

    /**
     * Cached provider list; the same instance is handed to handlers, so clearing it in
     * reloadProviders also empties lists they still hold.
     */
    private final ArrayList<PaymentProvider> mProviders = new ArrayList<PaymentProvider>();
    /**
     * Handlers waiting for the running fetch; guarded by its own lock and emptied after each
     * notification.
     */
    private final ArrayList<PaymentProvidersHandler> mHandlers = new ArrayList<PaymentProvidersHandler>();
    /**
     * Set only after a successful fetch and reset by reloadProviders; while true,
     * getPaymentProvider answers without a request.
     */
    private boolean wasSuccessfulRequest = false;
    /**
     * Non-null while a fetch is in flight; load checks it under the manager lock so that
     * concurrent calls start one task.
     */
    private GetProvidersListTask mGetListTask = null;
    private final SharedPreferences preferences;

    private class GetProvidersListTask extends AsyncTask<Void, Void, PaymentProvidersResponse> implements PaymentProvidersHandler
    {
        private PaymentProvidersResponse mResponse;

        @Override
        protected PaymentProvidersResponse doInBackground(Void... params)
        {
            // The task passes itself as the handler, so mResponse holds whatever
            // loadPaymentProviders reported by the time it returns.
            loadPaymentProviders(this);
            return mResponse;
        }

        @Override
        protected void onPostExecute(PaymentProvidersResponse response)
        {
            super.onPostExecute(response);
            // Runs under the manager lock, the same one that reloadProviders and load take.
            synchronized (PaymentsManager.this)
            {
                if (response.isSuccessful())
                {
                    preferences.edit().putLong("settings.payments.modified", response.modifiedAt).commit();
                    wasSuccessfulRequest = true;

                    // Appends rather than replaces, then points the response at the cache, so
                    // every handler receives the shared list.
                    mProviders.addAll(response.paymentProviders);
                    response.paymentProviders = mProviders;
                }

                synchronized (mHandlers)
                {
                    final int N = mHandlers.size();
                    for (int i = 0; i < N; i++)
                    {
                        final PaymentProvidersHandler handler = mHandlers.get(i);
                        handler.handleResponse(response);
                    }
                    // Each queued handler is called once and then dropped, so a later fetch
                    // notifies only handlers queued after this point.
                    mHandlers.clear();
                }

                // Cleared last so that the next load call can start a fresh task.
                mGetListTask = null;
            }
        }

        @Override
        public void handleResponse(PaymentProvidersResponse response)
        {
            mResponse = response;
        }
    }

    public PaymentsManager(Context context)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * With a cached result, the handler is called immediately on the caller's thread with a
     * response built from code 0 and the cached list. Otherwise it waits for the fetch, and a
     * second caller during a fetch joins the same request.
     */
    public void getPaymentProvider(PaymentProvidersHandler handler)
    {
        if (wasSuccessfulRequest)
        {
            final PaymentProvidersResponse response = new PaymentProvidersResponse(0);
            response.paymentProviders = mProviders;

            handler.handleResponse(response);
        } else
        {
            synchronized (mHandlers)
            {
                mHandlers.add(handler);
            }

            load();
        }
    }

    /**
     * Also resets the stored modified time to 0, so the next request sends modified_at=0. If a
     * fetch is already running, load starts nothing, and that fetch's result fills the cleared
     * cache.
     */
    public void reloadProviders()
    {
        synchronized (this)
        {
            wasSuccessfulRequest = false;
            mProviders.clear();
            preferences.edit().putLong("settings.payments.modified", 0).commit();

            load();
        }
    }

    private void load()
    {
        synchronized (this)
        {
            if (mGetListTask == null)
            {
                mGetListTask = new GetProvidersListTask();
                mGetListTask.execute();
            }
        }
    }

    /**
     * Loads the list of payment providers.
     */
    private void loadPaymentProviders(final PaymentProvidersHandler handler)
    {
        try
        {
            // When offline, the handler gets a response built from code -1 without any request.
            if (!App.isOnline())
            {
                handler.handleResponse(new PaymentProvidersResponse(-1));
            } else
            {
                final Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.path(PAYMENT_PROVIDERS_URL);
                UriHelper.getInstance().appendBasicParams(uriBuilder, true);
                // Sends the stored modification time, 0 when there is none or no list is held in memory.
                final long modifiedAt;
                synchronized (this)
                {
                    // The stored time is sent only when the cache holds providers; for example, a
                    // stored 1500 with an empty cache sends modified_at=0.
                    modifiedAt = mProviders.isEmpty() ? 0 : preferences.getLong("settings.payments.modified", 0);
                }
                uriBuilder.appendQueryParameter("modified_at", Long.toString(modifiedAt));

                final String url = uriBuilder.build().toString();
                final HttpGet httpGet = new HttpGet(url);

                HttpManager.executeRequest(new HttpHost("backend.example"), httpGet, new HttpManager.ResponseHandler()
                {

                    @Override
                    public void handleResponse(String responseString) throws IOException
                    {
                        PaymentProvidersResponse resultResponse;
                        try
                        {
                            // A reply that fails to parse is reported as code -3; request failures
                            // from HttpManager and IOException are reported as code -1.
                            final JSONObject jResponse = new JSONObject(responseString);
                            resultResponse = PaymentProvidersResponse.parseSpecific(jResponse);
                            handler.handleResponse(resultResponse);
                        } catch (JSONException e)
                        {
                            Log.e(TAG, "this shouldn't be happening", e);
                            resultResponse = new PaymentProvidersResponse(-3);
                            handler.handleResponse(resultResponse);
                        }
                    }

                    @Override
                    public void handleException(Exception e)
                    {
                        Log.e(TAG, "There was a problem when getting payment providers", e);
                        handler.handleResponse(new PaymentProvidersResponse(-1));
                    }
                });
            }
        } catch (IOException e)
        {
            Log.e(TAG, "There was a problem when getting payment providers", e);
            handler.handleResponse(new PaymentProvidersResponse(-1));
        }
    }

    /**
     * Offline yields code -10, unlike the -1 used by the provider fetch. The body is a JSON object
     * with the provider, the fixed model "layer.layer" and the layer id as pk. Reply parse errors
     * give -3, and request errors or any exception while building the request give -1.
     */
    public void initiate(final String paymentProvider, final String layerId, final InitiatePaymentHandler handler)
    {
        try
        {
            if (!App.isOnline())
            {
                handler.handleResponse(new InitiatePaymentResponse(-10));
            } else
            {
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.path(PAYMENT_INITIATE_URL);
                UriHelper.getInstance().appendBasicParams(uriBuilder);
                final String url = uriBuilder.build().toString();

                final HttpPost httpPost = new HttpPost(url);
                final JSONObject jObject = new JSONObject();

                jObject.put("payment_provider", paymentProvider);
                jObject.put("model", "layer.layer");
                jObject.put("pk", layerId);

                httpPost.setEntity(new StringEntity(jObject.toString()));
                HttpManager.executeRequest(new HttpHost("backend.example"), httpPost, new HttpManager.ResponseHandler()
                {
                    @Override
                    public void handleResponse(String responseString) throws IOException
                    {
                        try
                        {
                            final JSONObject jResponse = new JSONObject(responseString);
                            final InitiatePaymentResponse paymentResponse = InitiatePaymentResponse
                                    .parseSpecific(jResponse);

                            handler.handleResponse(paymentResponse);
                        } catch (JSONException e)
                        {
                            Log.e(TAG, "Problem initiating payment", e);
                            final InitiatePaymentResponse resultResponse = new InitiatePaymentResponse(-3);
                            handler.handleResponse(resultResponse);
                        }
                    }

                    @Override
                    public void handleException(Exception e)
                    {
                        Log.e(TAG, "error when initiating payment", e);
                        final InitiatePaymentResponse resultResponse = new InitiatePaymentResponse(-1);
                        handler.handleResponse(resultResponse);
                    }
                });
            }
        } catch (Exception e)
        {
            Log.e(TAG, "Couldn't initiate payment...", e);
            handler.handleResponse(new InitiatePaymentResponse(-1));
        }
    }

    public void setPaymentProvider(PaymentProvider provider)
    {
        // Stores the provider as its toJson string, which getPaymentProvider() parses back.
        preferences.edit().putString("settings.payments.provider", provider.toJson()).commit();
    }

    /**
     * Returns the selected payment provider or null if there is none.
     */
    public PaymentProvider getPaymentProvider()
    {
        try
        {
            final String providerString = preferences.getString("settings.payments.provider", null);
            if (providerString == null)
            {
                return null;
            }
            // A stored string that is not valid JSON or lacks a required provider field raises
            // IllegalStateException instead of returning null.
            final JSONObject providerObject = new JSONObject(providerString);
            final PaymentProvider provider = PaymentProvider.parse(providerObject);
            return provider;
        } catch (JSONException e)
        {
            Log.e(TAG, "There shouldn't be an exception here", e);
            throw new IllegalStateException("There shouldn't be an exception here.");
        }
    }
}
