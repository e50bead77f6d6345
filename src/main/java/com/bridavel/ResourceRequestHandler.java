/*
 * Loads Android resource images for Picasso. loadBitmap() resolves the Resources and resource ID
 * for the request through ImageUtils, then decodes the image with optional downsampling, and
 * getLoadedFrom() reports every result as coming from disk.
 */
package com.bridavel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class ResourceRequestHandler extends BitmapRequestHandler
{

	public final Context context;

	public ResourceRequestHandler(Context context, Picasso picasso, ImageDispatcher dispatcher, Cache cache,
						   ImageStats stats, CachePolicy memoryPolicy)
	{
		super(picasso, dispatcher, cache, stats, memoryPolicy);
		this.context = context;
	}

	@Override
	public Bitmap loadBitmap(ImageRequest data) throws IOException
	{
		Resources res = ImageUtils.getResources(context, data);
		int id = ImageUtils.getResourceId(res, data);
		return decodeSampledResource(res, id, data);
	}

	@Override
	public Picasso.LoadedFrom getLoadedFrom()
	{
		return Picasso.LoadedFrom.DISK;
	}

	public final Bitmap decodeSampledResource(Resources res, int id, ImageRequest data)
	{
		BitmapFactory.Options options = BitmapRequestHandler.createBitmapOptions(data);
		// When the options call for sampling, the resource is decoded twice, and the first pass
		// only supplies its size to calculateInSampleSize along with the request's target width
		// and height; otherwise a single decode is done.
		if (BitmapRequestHandler.requiresInSampleSize(options))
		{
			// Decode bounds only first so the sample size can be computed
			BitmapFactory.decodeResource(res, id, options);
			BitmapRequestHandler.calculateInSampleSize(data.targetWidth, data.targetHeight, options);
		}
		return BitmapFactory.decodeResource(res, id, options);
	}
}
