/*
 * Static helpers for a payment screen: hex and bit conversions that feed the track encoders,
 * dollar formatting, picking a server URL from preferences, playing a sound, and building preset
 * dialogs. encodeTrack1 runs hexToBytes and byteToBits through binaryStringFromHex, then
 * bitsToByte, under the shared static TrackEncoding objects that the encoders also write into. The
 * dialog builders return null on failure instead of throwing.
 */
package com.nornevo.android.crypto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nornevo.android.R;

import java.math.BigDecimal;
import java.util.Locale;

public class PaymentUtils {
	/**
	 * Track 1 splits bits into 6-bit groups, pads each with '00' to a full byte and adds 0x20;
	 * track 2 is set to 4-bit groups, '0000' padding and no offset.
	 */
	private static TrackEncoding trackOneEncoding = new TrackEncoding(6, 0x20, "00");
	private static TrackEncoding trackTwoEncoding = new TrackEncoding(4, 0x00, "0000");

	public static class TrackEncoding {
		int fill;
		String data;
		String prefix;
		int groupSize;
		
		public TrackEncoding(int groupSize, int fill, String prefix) {
			this.groupSize = groupSize;
			this.fill = fill;
			this.prefix = prefix;
		}
	}
	
	/**
	 * Returns an empty array for null or empty input and pads odd lengths with a leading 0: 'ABC'
	 * becomes '0ABC', giving bytes 0x0A and 0xBC. Upper-casing lets lower-case digits map too.
	 */
	public static byte[] hexToBytes(String data) {
        if (data == null || data.equals("") ) return new byte[0];
        if(data.length() == 1 || data.length() % 2 != 0 )
            data = "0" + data;
        data = data.toUpperCase();
        int len = data.length() / 2;
        char[] chars = data.toCharArray();
        byte[] bytes = new byte[len];
        byte b1,b2;
        for(int j=0;j<len;j++){
            b1 = (byte)(hexCharToNibble(chars[j * 2]) << 4);
            b2 = hexCharToNibble(chars[j * 2 + 1]);
            bytes[j] =  (byte)(b1 | b2);
        }
        return bytes;
	} 

	/**
	 * Eight characters, most significant bit first; (byte)0xA5 gives '10100101', sign bit
	 * included.
	 */
	public static String byteToBits(byte value) {
        return "" + ((value >> 7) & 0x1) + ((value >> 6) & 0x1) +
                ((value >> 5) & 0x1) + ((value >> 4) & 0x1) +
                ((value >> 3) & 0x1) +  ((value >> 2) & 0x1) +
                ((value >> 1) & 0x1) + ((value >> 0) & 0x1);
    }
       
	private static byte hexCharToNibble(char hexChar){
        return (byte)"0123456789ABCDEF".indexOf(hexChar);
    }


    /**
     * Returns 0 for null or for any length other than 4 or 8. An 8-bit string with a leading 1 is
     * read as two's complement: '11111111' is 255 - 256 = -1.
     */
    public static byte bitsToByte(String bits) {
    	if (bits == null) return 0;
    	
        int len = bits.length();
        if (len != 4 && len != 8 ) return 0;
        if(len == 8){
                //two's complement check for negative:
                if (bits.charAt(0) == '0')
                        return (byte)(Integer.parseInt(bits,2));
                else
                        return (byte)(Integer.parseInt(bits,2) - 256);
        }
        return (byte)Integer.parseInt(bits,2);
    }


    /**
     * Locale.US keeps the decimal point; BigDecimal values are rounded half up to cents, so 12.345
     * gives '$12.35'.
     */
    public static String formatAmount(BigDecimal amount) {
    	return String.format(Locale.US, "$%.2f", amount);
    }
    
	/**
	 * pref_environment 1 selects staging and 2 selects certification; any other value, including
	 * the default 0 when unset, selects production. prefix and suffix are joined unchanged.
	 */
	public static String buildEnvironmentUrl(Context context, String prefix, String suffix) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int environment = preferences.getInt("pref_environment", 0);
		String environmentUrl;
		switch (environment) {
		case 1:
			environmentUrl = context.getString(R.string.staging_environment_url);
			break;
		case 2:
			environmentUrl = context.getString(R.string.certification_environment_url);
			break;
		default:
			environmentUrl = context.getString(R.string.production_environment_url);
			break;
		}
		return prefix + environmentUrl + suffix;
	}
    
    /**
     * Each 6-bit group of the hex input becomes one byte. At most 100 groups fit the buffer, and
     * leftover bits that do not fill a group are dropped. Example: group '011111' is 31, plus 0x20
     * gives 63, the '?' that ends the track.
     */
    public static String encodeTrack1(String track1Data) {
        trackOneEncoding.data = track1Data;
        if (track1Data == null || track1Data == "") return ""; 
        StringBuffer dataBin = new StringBuffer(binaryStringFromHex(track1Data)); 
        byte[] bytes = new byte[100];
        int groupCount = dataBin.length() / trackOneEncoding.groupSize;
        for(int i = 0; i < groupCount; i += 1) {
            bytes[i] = (byte)(bitsToByte(trackOneEncoding.prefix + dataBin.substring(i * trackOneEncoding.groupSize, (i + 1) * trackOneEncoding.groupSize)) + trackOneEncoding.fill);
        } 
        String track = new String(bytes); 
        // Keeps everything through the first '?'; without one, indexOf gives -1 and the result is
        // empty.
        track = track.substring(0, track.indexOf("?") + 1);
        return track;
    }
    
    public static String encodeTrack2(String track2Data) {
        trackTwoEncoding.data = track2Data;
        if (track2Data == null || track2Data == "") return ""; 
        return buildTrack2Data(track2Data);
    }
    
    /**
     * Expects upper-case hex text: each 'D' becomes '=', the first 'F' and all after it are
     * dropped, and the rest is framed. Example: '4111D2512F' gives ';4111=2512?'.
     */
    private static String buildTrack2Data(String data) {
        data = data.replace("D", "="); 
        return ";" + data.split("F")[0] + "?";
    }
    
	/**
	 * Eight bits per byte in input order: '0A' gives '00001010'; odd-length input is padded first.
	 */
	public static String binaryStringFromHex(String hex) {

	    String bits = "";
	    byte[] bytes = PaymentUtils.hexToBytes(hex);
	    for (byte b : bytes) {
	        bits += PaymentUtils.byteToBits(b);
	    }
	    return bits;
	}	
	
	/**
	 * Plays only when pref_sound_enabled is true, which is the default; each call makes its own
	 * MediaPlayer and releases it when playback completes.
	 */
	public static void playSound(Context context, int resource) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences.getBoolean("pref_sound_enabled", true)) {
			MediaPlayer player = MediaPlayer.create(context, resource);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
	
	/**
	 * Non-cancelable, centered, full width and content height; the window is resized when the soft
	 * keyboard shows.
	 */
	public static Dialog createDevelopersDialog(Context context) {
		try {
			Dialog dialog = new Dialog(context);
			// Window features must be requested before setContentView, so these two calls cannot
			// be swapped.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.developers_dialog);
			dialog.setCancelable(false);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.CENTER;
			window.setAttributes(wlp);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Non-cancelable, centered and full width, with a transparent window background and the
	 * framework title divider made transparent when found.
	 */
	public static Dialog createPermissionDialog(Context context) {
		try {
			Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.custom_permission_dialog);
			dialog.setCancelable(false);
			// Looks the divider up by its full framework name at runtime; when it is not found
			// nothing is changed.
			View titleDivider = dialog.findViewById(dialog.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null));
			if (titleDivider != null) {
				titleDivider.setBackgroundColor(Color.TRANSPARENT);
			}
	
			// Transparent window background
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.CENTER;
			window.setAttributes(wlp);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			return dialog;
		} catch (Exception e) {
			return null;
		}		
	}
	
	/**
	 * Same styling as createPermissionDialog, but with its own layout and filling the whole
	 * screen.
	 */
	public static Dialog createCustomDialog(Context context) {
		try {
			Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.custom_dialog);
			dialog.setCancelable(false);
			View titleDivider = dialog.findViewById(dialog.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null));
			if (titleDivider != null) {
				titleDivider.setBackgroundColor(Color.TRANSPARENT);
			}
	
			// Transparent window background
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.CENTER;
			window.setAttributes(wlp);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT);
			return dialog;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same window setup as createDevelopersDialog, with the payment layout.
	 */
	public static Dialog createPaymentDialog(Context context) {
		try {
			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.custom_payment_dialog);
			dialog.setCancelable(false);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.gravity = Gravity.CENTER;
			window.setAttributes(wlp);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Both buttons dismiss the dialog and then call their listener with a null View. The dialog
	 * cannot be cancelled, so those buttons are the only way out. If building it throws, neither
	 * listener is called.
	 */
	public static void showSurchargeConfirm(Context context, BigDecimal amount, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(context.getString(R.string.surcharge_confirm_dialog_title));
			alert.setMessage(context.getString(R.string.surcharge_confirm_dialog_text, formatAmount(amount)));
			alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					cancelListener.onClick(null);
				}
			});
			alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					confirmListener.onClick(null);
				}
			});
			alert.setCancelable(false);
			alert.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
