package com.sollaro.android.crypto.customcomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
import com.sollaro.android.crypto.trendingnews.datafetch.TrendingHttpDataServer;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * An Custom ImageView display image from given url
 * The class checks if the Image exist in cache( hashtable of images) if so it takes it from cache,
 * other wise it make a request to server
 *
 */
public class URLImageView extends AppCompatImageView {

    // the image url for this image
    protected String imageUrl = "";
    // the image
    protected Bitmap imageBitmap = null;
    // A hashtable for images
    public static Hashtable<String, Bitmap> cacheHashtable = new Hashtable<String, Bitmap>();
    // the context of this view
    protected Context context;

    public URLImageView(Context context) {
        super(context);
        this.context = context;
    }

    public URLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * when load image fails
     */
    private void setErrorImage() {
        setImageResource(R.drawable.image_load_error);
    }

    /**
     * Set imageUrl and takes image
     *
     * @param imageUrl
     * @param forceReload if set to true, the image is always fetched from network, bypassing the cache
     */
    public void setImageUrl(String imageUrl, boolean forceReload) {
        // A null imageUrl throws here. A URL equal to the current one does nothing, even when
        // forceReload is true.
        if (!imageUrl.equals(this.imageUrl)) { // otherwise the image is already set
            this.imageUrl = imageUrl;
            if (forceReload) {
                fetchTheImage();
            } else {
                // The cache is static and keyed by URL, so every URLImageView shares the bitmaps
                // it holds.
                imageBitmap = cacheHashtable.get(imageUrl);
                if (imageBitmap == null) {
                    // use the server task
                    fetchTheImage();
                } else {
                    setImageBitmap(imageBitmap);
                }
            }
        }
    }


    /**
     * Do the the background by executing the volley request
     */
    protected void fetchTheImage() {
        // A maximum width and height of 0, 0 tells Volley to decode the image unscaled.
        ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Hashtable rejects null values, so this put relies on Volley delivering a
                // non-null bitmap on success.
                cacheHashtable.put(imageUrl, bitmap);
                setImageBitmap(bitmap);
            }
        }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed network request shows the error drawable, and nothing is cached
                        // for that URL.
                        setErrorImage();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap;
                headerMap = StandardRequestHeader.getHeaderMap(true, context);
                Util.debugHeaderMap(headerMap, "request_header", "url image view" );
                return headerMap;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(imageRequest, "url image view");
    }

    /**
     * showImage according to conditions
     */
    protected void showImage() {
        setImageBitmap(imageBitmap);
    }


    /**
     * Loading image from trending server
     */

    public class GetImageFromTrendingURL extends TTAsyncTask<Void, Void, Bitmap> {


        @Override
        protected Bitmap doInBackground(Void... params) {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("X-BR-AID", "YOUR_APP_ID");
            headerMap.put("X-BR-CID", AppConstants.getDeviceUID(context));


            try (InputStream content = new TrendingHttpDataServer()
                    .connectAndGetHttpResponse(imageUrl, headerMap).getContent()) {
                // decodeStream returns null when the content cannot be decoded, and that null is
                // passed on to onPostExecute.
                return BitmapFactory.decodeStream(content);
            } catch (Exception e) {
                TTLog.e("Exception", getClass().getName() + "  doInBackground " + e.toString());
            } catch (OutOfMemoryError e) {
                TTLog.e("Error", getClass().getName() + "  doInBackground " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves both the view and the cache unchanged, and the check also keeps
            // Hashtable.put from throwing.
            if (bitmap != null) {
                cacheHashtable.put(imageUrl, bitmap);
                imageBitmap = bitmap;
                showImage();
            }

        }

    }
}
