/*
 * Shows a small dialog-trimmed SWT window that plays a loading GIF while the update check runs,
 * and blocks in the SWT event loop until the window is disposed. closeUpdateView either ends the
 * application after a Swing notice that the update finished, or queues a close of the shared
 * display on the SWT thread.
 */
package com.sydara.utils;

import javax.swing.JOptionPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CoursewareCheckUpdate {
	public static Display display;
	public static Shell shell;
	
	public CoursewareCheckUpdate() {

		display = new Display();

		shell = new Shell(display, SWT.DIALOG_TRIM);

		ImageViewer view = new ImageViewer(shell);
		shell.setBackground(new Color(display, 0, 0, 0));
		int width = 300;
		int height = 201;
		shell.setLocation(570, 349);

		
		shell.setText("检测更新 ");
		ImageLoader loader = new ImageLoader();
		ImageData[] data = loader.load(Settings.PROJECT_PATH+"/img/loading.gif");
		view.setImages(data, loader.repeatCount);
		view.pack();


		shell.pack();
		shell.setSize(width, height);
		shell.open();
		// Blocks the constructor, and therefore main, until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	public static void main(String args[]) {
		new CoursewareCheckUpdate();
	}
	
	// 关闭更新中视图
	public static void closeUpdateView(boolean isUpdate){
		if(isUpdate){
			final Object[] options = {"OK "};
			int response = JOptionPane.showOptionDialog(
					null,
					"更新完毕,关闭窗口重新打开",
					"更新完成 ",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null, options, options[0]);
			// Index 0 is the single OK button; closing the dialog returns -1 and does not exit.
			if(response == 0){
				System.exit(1);
			}
		}else{
			if (display != null) {
				// Display calls must run on the UI thread, so the close is queued there rather
				// than run on the caller's thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						display.close();
						display.dispose();
					}
				});
			}
		}
	}
}
