/*
 * Plays an animated GIF with the platform Movie class inside a custom View, with a small
 * player-like API: play, pause, seek, speed, looping, and prepared, completion and error
 * listeners. A source comes from a file, a content URI or a network URI, the last decoded on an
 * AsyncTask. onMeasure scales the movie to the view and fires the prepared callback. onDraw
 * advances the frame from uptime and schedules the next draw while playing and visible.
 * startMillis, position and speed together define the timeline, so a change to position or speed
 * recomputes startMillis.
 */
package com.dalbefen.nxplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.media.MediaUtils;

import com.dalbefen.ffplayer.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GifView extends View
{
    public enum ScaleMode
    {
        FILL, FIT, CENTER
    }

    public interface OnPreparedListener
    {
        void onPrepared(GifView mp);
    }

    public interface OnCompletionListener
    {
        void onCompletion(GifView mp);
    }

    public interface OnErrorListener
    {
        void onError(GifView view, int what, int extra);
    }

    /**
     * Scale factors computed in onMeasure from the scale mode and applied to the canvas in
     * drawFrame.
     */
    private float scaleX;
    private float scaleY;
    /**
     * Current frame time in milliseconds; advanceFrame keeps it between 0 and duration minus one.
     */
    private int position;
    private float speed = 1;
    /**
     * Offsets, in view pixels, that center the scaled movie in the view.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Uptime at which position 0 would have shown at the current speed; 0 means the clock has not
     * started.
     */
    private long startMillis;
    private Movie movie;
    private int movieWidth;
    private int movieHeight;
    private volatile boolean paused;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    /**
     * Set once a source is decoded. resume does nothing before that, so play() on an unloaded view
     * only records playing.
     */
    private boolean movieLoaded = false;
    private boolean playing = false;
    /**
     * Reset by each new source so that onMeasure fires the prepared listener once per source.
     */
    private boolean prepared = false;
    private ScaleMode scaleMode = ScaleMode.FIT;
    private boolean looping = false;
    /**
     * Stream behind a content or network source, kept so that close can release it.
     */
    private InputStream stream = null;
    /**
     * scheduleRedraw queues the next frame only while this is true, which stops the animation loop
     * while hidden.
     */
    private boolean visible = true;

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.GifView, defStyle,
                        R.style.Widget_GifView);

        // The initial paused state comes from index 1 of the GifView styleable, default false.
        paused = a.getBoolean(1, false);
        a.recycle();
    }

    private void drawFrame(Canvas canvas) {
        movie.setTime(position);
        canvas.save();
        canvas.scale(scaleX, scaleY);
        // Offsets are divided by the scale because the canvas is already scaled; for example,
        // offsetX 50 at scaleX 2 becomes 25 in movie units, which lands at 50 view pixels.
        movie.draw(canvas, offsetX / scaleX, offsetY / scaleY);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw()
    {
        if (visible)
        {
            if (Build.VERSION.SDK_INT >= 16)
                postInvalidateOnAnimation();
            else
                invalidate();
        }
    }

    private void resume()
    {
        if (movieLoaded)
        {
            paused = false;
            // Back-dates the start so the clock continues from the current position; for example,
            // position 500 at speed 2 sets startMillis 250 ms before now.
            startMillis = SystemClock.uptimeMillis() - (long)(position / speed);
            invalidate();
        }
    }

    private void advanceFrame()
    {
        long now = SystemClock.uptimeMillis();

        if (startMillis == 0)
            startMillis = now;

        int duration = movie.duration();

        // A duration of 0 is treated as 1000 ms so the modulo below never divides by zero.
        if (0 == duration)
            duration = 1000;

        // Example: speed 2, duration 1000 and 700 ms elapsed give 1400 scaled ms, so position 400.
        position = (int)((now - startMillis) * speed) % duration;

        // Once past the end, the clock is re-based so the wrapped position stays continuous; in
        // the example, startMillis becomes now minus 200. Without looping, playback stops on this
        // frame and the completion listener fires.
        if ((int)((now - startMillis) * speed) > duration)
        {
            startMillis = now - (long)(position / speed);

            if (!looping)
            {
                playing = false;
                paused = true;

                if (completionListener != null)
                {
                    completionListener.onCompletion(GifView.this);
                }
            }
        }
    }

    /**
     * Decodes the whole stream into a Movie; StreamLoadTask also calls this on its background
     * thread.
     */
    private void setSourceStream(InputStream stream)
    {
        prepared = false;
        movie = Movie.decodeStream(stream);
        movieLoaded = true;
    }

    public int getDuration()
    {
        return movie == null ? 0 : movie.duration();
    }

    public int getPosition()
    {
        return position;
    }

    public int getVideoHeight()
    {
        return movie != null ? movie.height() : 0;
    }

    public int getVideoWidth()
    {
        return movie != null ? movie.width() : 0;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void pause() {
        playing = false;

        // Invalidates only on the change from running to paused, so the frame is drawn once more
        // without advancing.
        if (!paused)
        {
            paused = true;
            invalidate();
        }
    }

    public void play() {
        playing = true;

        // When paused, resume restarts the clock from the current position; a view still loading
        // its movie only keeps playing set.
        if (paused)
            resume();
    }

    public boolean setSpeed(float speed)
    {
        // Non-positive speeds are refused and reported as false; speed is a divisor in resume and
        // setPosition.
        if (speed > 0)
        {
            this.speed = speed;

            return true;
        }

        return false;
    }

    public void close()
    {
        // Stops the animation, then closes any source stream; stream is nulled in finally, so a
        // second close does nothing.
        pause();

        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception e) {}
            finally
            {
                stream = null;
            }
        }
    }

    public GifView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While not paused, each draw advances the frame and schedules the next one, forming the
        // animation loop; paused draws repeat the current frame.
        if (movie != null)
        {
            if (!paused)
            {
                advanceFrame();
                drawFrame(canvas);
                scheduleRedraw();
            }
            else
                drawFrame(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Centers the scaled movie size computed by onMeasure inside the laid-out view.
        offsetX = (getWidth() - movieWidth) / 2.0f;
        offsetY = (getHeight() - movieHeight) / 2.0f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null)
        {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            if (!prepared)
            {
                prepared = true;

                if (preparedListener != null)
                    preparedListener.onPrepared(this);
            }

            float scaleW = 1;
            float scaleH = 1;

            // Each ratio is movie size over available size, and an UNSPECIFIED mode leaves it at
            // 1; for example, a 200x100 movie in a 400x400 spec gives scaleW 0.5 and scaleH 0.25.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
                scaleW = (float)movieWidth /
                        (float)MeasureSpec.getSize(widthMeasureSpec);

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
                scaleH = (float)movieHeight /
                        (float)MeasureSpec.getSize(heightMeasureSpec);

            switch (scaleMode)
            {
                case FIT:
                    // FIT takes the larger ratio so both sides fit: the example gives 1/0.5 = 2
                    // and a 400x200 result.
                    scaleX = scaleY = 1 / Math.max(scaleW, scaleH);
                    break;

                case FILL:
                    // FILL stretches each axis separately to the spec, giving 2 and 4 in the
                    // example and changing the aspect ratio.
                    scaleX = 1 / scaleW;
                    scaleY = 1 / scaleH;
                    break;

                case CENTER:
                    scaleX = 1;
                    scaleY = 1;
                    break;
            }

            // The view measures to the scaled movie, so the offsets stay zero unless layout gives
            // it a different size.
            this.movieWidth = (int)(movieWidth * scaleX);
            this.movieHeight = (int)(movieHeight * scaleY);
            setMeasuredDimension(this.movieWidth, this.movieHeight);
        }
        else
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState)
    {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        scheduleRedraw();
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public void setOnCompletionListener(OnCompletionListener listener)
    {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener)
    {
        errorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener)
    {
        preparedListener = listener;
    }

    public void setPosition(int position)
    {
        this.position = position;
        // Re-bases the clock the same way resume does, so playback continues from the new
        // position.
        startMillis = SystemClock.uptimeMillis() - (long)(this.position / speed);
        invalidate();
    }

    public void setScaleMode(ScaleMode scaleMode)
    {
        this.scaleMode = scaleMode;
        requestLayout();
    }

    public void setSourceFile(String path)
    {
        prepared = false;
        movie = Movie.decodeFile(path);
        movieLoaded = true;
    }

    public void setSourceUri(Uri uri)
    {
        // Network URIs load asynchronously, content URIs open a stream that is kept for close, and
        // anything else is treated as a file path.
        if (MediaUtils.isNetworkUri(uri))
            new StreamLoadTask().execute(uri);
        else if ("content".equals(uri.getScheme()))
        {
            try
            {
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                stream = in;
                setSourceStream(in);
                requestLayout();
            }
            catch (Exception e)
            {
                // A failed open is reported with what -1 and extra 0.
                if (errorListener != null)
                    errorListener.onError(GifView.this, -1, 0);
            }
        }
        else
        {
            setSourceFile(MediaUtils.uriToPath(uri));
            requestLayout();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class StreamLoadTask extends AsyncTask<Uri, Void, InputStream>
    {
        @Override
        protected InputStream doInBackground(Uri... uris)
        {
            try
            {
                // Connects with a 10 s connect timeout and a 15 s read timeout; decoding also
                // happens here, off the UI thread.
                URLConnection conn = new URL(uris[0].toString()).openConnection();

                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);

                InputStream in = conn.getInputStream();

                setSourceStream(in);

                return in;
            }
            catch (Exception e)
            {
                if (errorListener != null)
                    errorListener.onError(GifView.this, -1, 0);

Log.d("---", "e = " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(InputStream stream)
        {
            // Runs on the UI thread: it stores the stream (null on failure) for close, lays out
            // again with the new movie, and resumes if play() was called while loading.
            requestLayout();
            GifView.this.stream = stream;

            if (playing)
                resume();
        }
    }
}
