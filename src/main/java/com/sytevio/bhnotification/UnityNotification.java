/*
 * Wraps a NotificationCompat.Builder that is created from the current Unity activity. The
 * constructors pick a small icon by drawable name, with fallbacks, and pick a style from the
 * notification type. The public setters change the shared builder. getNotification then attaches a
 * content intent that reopens the activity and builds the result, so it should be called after all
 * setters.
 */
package com.sytevio.bhnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class UnityNotification {
        /**
         * Shared by every setter; changes only take effect when getNotification builds from it.
         */
        private NotificationCompat.Builder  mBuilder;
	    private int mIconResourceId;
	


        /**
         * Type -1 selects normal style, and the icon search tries "icon" and then "app_icon".
         */
        public UnityNotification(String contentTitle, String contentText)
        {
			String [] icons = new String[2];
			icons[0] = "icon";
			icons[1] = "app_icon";
			
			initialize(contentTitle,contentText,icons,-1);
			
        }
		
		/**
		 * The caller's icon name is tried first. Type 0 gives big text, type 2 gives inbox, and
		 * any other value gives normal style.
		 */
		public UnityNotification(String smallIconResourceName,String contentTitle, String contentText, int notificationType)
        {
			String [] icons = new String[3];
			icons[0] = smallIconResourceName;
			icons[1] = "icon";
			icons[2] = "app_icon";
			
			
			initialize(contentTitle,contentText,icons,notificationType);
        }

		private void initialize(String contentTitle, String contentText, String [] icons, int notificationType)
		{
			Context context = UnityPlayer.currentActivity;
			mBuilder = new NotificationCompat.Builder(context).setContentTitle(contentTitle);
			  
			// getIdentifier returns 0 when no drawable has the name, so the loop stops at the
			// first match or when the names run out. If none match, the icon id stays 0.
			int index = 0;
		    do{
				String icon = icons[index]; 
			    mIconResourceId = context.getResources().getIdentifier(icon,"drawable",context.getPackageName());
				index++;
			}while(mIconResourceId == 0 && index < icons.length);
			   
			  
			mBuilder = mBuilder.setSmallIcon(mIconResourceId);
		    mBuilder.setContentText(contentText);
			
			
			switch(notificationType)
			{
				case 0: // Big Text Notification 
				
		
					// Styles are applied only on KitKat and later; older releases keep the plain
					// layout.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(contentText);
						mBuilder.setStyle(bigTextStyle);
					}
					break;
					
				case 2:// Inbox style notification 
						
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					// Each newline-separated part becomes one inbox line; empty parts such as the
					// middle of "a\n\nb" are skipped.
					String arrStr[] = contentText.split("\\n");
					if(arrStr != null && arrStr.length > 0)
					{
					  for(int i=0; i<arrStr.length;i++)
					  {
						String str = arrStr[i];
						if(str.length() > 0)
							inboxStyle.addLine(str);
					  }
					}
					else
					{
					   NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(contentText);
					   mBuilder.setStyle(bigTextStyle);
					}

					mBuilder.setStyle(inboxStyle);
					}
					break;
					
				default: // Normal Notification 
					   break;
					
			}

		}
		
		/**
		 * pixels holds one ARGB int per pixel, so it needs at least width*height entries.
		 */
		public void setLargeIcon(int[] pixels, int width, int height )
		{
			Bitmap bmp = Bitmap.createBitmap(pixels,width,height,Bitmap.Config.ARGB_8888);
			setLargeIcon(bmp);
		}

		private void setLargeIcon(Bitmap largeIcon)
        {
			  mBuilder = mBuilder.setLargeIcon(largeIcon);
        }
		
		/**
		 * Replaces any style chosen in initialize with a picture and summary text.
		 */
		private void setBigPicture(int[] pixels, int width, int height, String contentText)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
			  Bitmap bigPic =  Bitmap.createBitmap(pixels,width,height,Bitmap.Config.ARGB_8888);
			  NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			  style.bigPicture(bigPic);
			  style.setSummaryText(contentText);
			  mBuilder  = mBuilder.setStyle(style);
			}
		}
		
		public void setContentInfo(String  contentInfo)
		{
		  mBuilder = mBuilder.setContentInfo(contentInfo);
		}
		
		public void setNumber(int number)
        {
          mBuilder = mBuilder.setNumber(number);
        }	
		
				
		public void setWhen(long time)
        {
			mBuilder = mBuilder.setWhen(time);
		}
		
		public void setVibrate(long[] pattern)
		{
			mBuilder =  mBuilder.setVibrate(pattern);
		}
		
		public void setLights(int argb, int onMs, int offMs)
		{
			mBuilder =  mBuilder.setLights(argb, onMs, offMs);
		}
		
		/**
		 * Sticky means ongoing and kept after a tap; non-sticky is dismissed when tapped.
		 */
		public void setSticky(boolean sticky)
		{
			mBuilder.setAutoCancel(!sticky);
			mBuilder.setOngoing(sticky);
		}
		
		public void enableSound(boolean enable)
		{
			// setDefaults replaces all default flags, so false clears them rather than just
			// turning sound off.
			int defaultSound = enable ? Notification.DEFAULT_SOUND:0;
			mBuilder.setDefaults(defaultSound);
		}

        public Notification getNotification()
        { 
			Context context = UnityPlayer.currentActivity;	
			// CLEAR_TOP brings the running activity forward rather than stacking a new copy.
			Intent resultIntent = new Intent(context, UnityPlayer.currentActivity.getClass());
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
			// Every built notification uses request code 0 for its content intent.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
			mBuilder.setContentIntent(resultPendingIntent);
					
			return mBuilder.build();
        }

}
