/*
 * Sizes a PerfectLayout from the screen orientation. The inner ItemView adds one 80 by 80
 * ImageView for each drawable id it is given and reads its tile size from the outer fields.
 */
package cn.weltalin.asxhl2007.uiframework.disuse;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import cn.weltalin.asxhl2007.uiframework.layout.PerfectLayout;

public class CMAnimationView extends PerfectLayout {
	private int itemWidth = 80; 
	private int itemHeight = 80;
	
	/**
	 * The context must be an Activity or the cast throws. The size arguments are 480 and 320 when
	 * the display is wider than tall, and 320 and 480 otherwise, so a square display counts as
	 * portrait.
	 */
	public CMAnimationView(Context context) {
		super(context, ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity) context).getWindowManager()
				.getDefaultDisplay().getHeight() ? 480 : 320, ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() <= ((Activity) context)
				.getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320, 20);
	}

	class ItemView extends PerfectLayout {
		private Context context;
		private int[] resId;
		
		public ItemView(Context context,int[] resId) {
			super(context, ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity) context).getWindowManager()
					.getDefaultDisplay().getHeight() ? 480 : 320, ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() <= ((Activity) context)
					.getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320, 20);
			this.context = context;
			this.resId=resId;
			init();
		}
		 private void init(){
			 for(int i=0;i<resId.length;i++){
				 ImageView iv =	new ImageView(this.context);
				 iv.setBackgroundResource(resId[i]);
				 // Every tile gets the same 0, 0 position arguments, so the tiles overlap. An
				 // empty array adds nothing.
				 this.addView(iv, 0, 0, itemWidth, itemHeight);
			 }
		 }
	}

}
