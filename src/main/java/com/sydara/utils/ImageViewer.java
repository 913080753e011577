/*
 * Shows a sequence of SWT ImageData frames on a canvas, stepping through them with display timers.
 * showFrame turns the current frame into one Image, disposes the previous Image, and schedules the
 * next step after the frame's delay. setImages cancels any pending step before restarting at frame
 * 0. Per SWT's threading rule, the calls must run on the display's thread.
 */
package com.sydara.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 播放 gif 动画的画布
 */
public class ImageViewer extends Canvas {

    /**
     * Needs at least one frame, because showFrame and computeSize read index 0.
     */
    private ImageData[] frames;
    private Image image;
    private int frameIndex;
    private int repeatCount;
    /**
     * Counts completed passes through all frames, checked against repeatCount.
     */
    private int played;
    // 等待中的下一帧
    private Runnable nextFrame;

    public ImageViewer(Composite parent) {
        super(parent, SWT.NO_BACKGROUND);
        addPaintListener(e -> {
            if (image != null) {
                e.gc.drawImage(image, 0, 0);
            }
        });
        addDisposeListener(e -> {
            if (image != null) {
                image.dispose();
            }
        });
    }

    // 设置动画帧, repeatCount 为 0 时循环播放
    public void setImages(ImageData[] frames, int repeatCount) {
        if (nextFrame != null) {
            // A time of -1 cancels the pending step, so an old sequence cannot advance the new
            // one.
            getDisplay().timerExec(-1, nextFrame);
        }
        this.frames = frames;
        this.repeatCount = repeatCount;
        this.frameIndex = 0;
        this.played = 0;
        showFrame();
    }

    private void showFrame() {
        // A pending timer can fire after the widget is disposed.
        if (isDisposed()) {
            return;
        }
        if (image != null) {
            image.dispose();
        }
        ImageData frame = frames[frameIndex];
        image = new Image(getDisplay(), frame);
        redraw();
        if (frames.length > 1) {
            nextFrame = () -> {
                frameIndex = (frameIndex + 1) % frames.length;
                // With 3 frames and repeatCount 2, stepping stops after two passes and the last
                // frame stays shown.
                if (frameIndex == 0 && repeatCount > 0 && ++played >= repeatCount) {
                    return;
                }
                showFrame();
            };
            // delayTime counts hundredths of a second. A delay of 0 is taken as 1, which is 10 ms.
            getDisplay().timerExec(Math.max(frame.delayTime, 1) * 10, nextFrame);
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        if (frames == null) {
            return super.computeSize(wHint, hHint, changed);
        }
        // The size comes from the first frame, and the hints are ignored.
        return new Point(frames[0].width, frames[0].height);
    }
}
