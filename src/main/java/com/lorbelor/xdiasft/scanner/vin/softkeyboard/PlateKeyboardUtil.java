/*
 * Drives a plate-entry keyboard shown in a bottom PopupWindow over the host activity and writes
 * its keys into the activity's result EditText. The constructor captures the activity window and
 * calls reOriente, which looks up the activity views, inflates the popup content and builds the
 * PlateKeyboard from real display metrics. showKeyboard copies the current text into the popup's
 * own EditText, shows the popup and, on the next handler turn, measures the keyboard. It then
 * either shrinks the result view above the keyboard or expands the popup to full screen with that
 * extra input row. The key listener edits the original field and, while the input row is visible,
 * mirrors each edit into it; hideKeyboard copies that row's text back.
 */
package com.lorbelor.xdiasft.scanner.vin.softkeyboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lorbelor.xdiasft.scanner.vin.DeviceLog;
import com.lorbelor.xdiasft.scanner.vin.R;

import java.util.List;

/**
 * 车牌键盘工具类。
 */
public class PlateKeyboardUtil implements View.OnClickListener, DialogInterface.OnCancelListener{
	public boolean isnum = false;//是否数据键盘
	public boolean isupper = false;//是否大写
	
	/**
	 * View inside the inflated popup content that renders plateKeyboardAll; rebound on every
	 * reOriente call.
	 */
	private PlateKeyboardView keyboardView;
	private PlateKeyboard plateKeyboardAll;
	
	/**
	 * Popup-side copy of the result text; only receives key edits while inputView is visible,
	 * which happens only in the full-screen layout.
	 */
	private EditText inputEditText;
	
	private ImageView landImageSample;
	
	/**
	 * Row holding inputEditText and the sample image; its visibility decides whether onKey mirrors
	 * edits and whether hideKeyboard copies text back.
	 */
	private View inputView;
	
	/**
	 * 独立非特征点的输入法视图
	 */
	private View inputMethodView;
	
	private EditText originalEditText;
	
	/**
	 * Used only to compare its height plus the keyboard height against the screen height when
	 * choosing the popup layout.
	 */
	private View resultDetailView;
	
	private RelativeLayout resultView;
	
	/**
	 * Null whenever resultView is null; every use is guarded by a resultView null check, so the
	 * pair must be set together as reOriente does.
	 */
	private ViewGroup.LayoutParams resultViewLayoutParams;
	
	private View btnInputConfirm;
	
	
	
	private Activity mActivityContext;
	
	private View mDecorView;
	
	private View mContentView;
	
	private View mCustomSoftInputWindowContentView;
	
	/**
	 * Created on the constructing thread, so posted layout work runs on that thread's looper after
	 * the popup has been laid out.
	 */
	private Handler mHandler;
	
	private PopupWindow mCustomSoftInputWindow;
	
	
	/**
	 * Only onKey does work; cancel hides, delete removes the character before the cursor, codes
	 * above 500 insert a character decoded by codeToChinese, and any other code is inserted as
	 * that char.
	 */
	private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {

		@Override
		public void swipeUp() {

		}

		@Override
		public void swipeRight() {

		}

		@Override
		public void swipeLeft() {

		}

		@Override
		public void swipeDown() {

		}

		@Override
		public void onText(CharSequence text) {

		}

		@Override
		public void onRelease(int primaryCode) {

		}

		@Override
		public void onPress(int primaryCode) {

		}

		/**
		 * 实现这个方法来处理键盘按键操作,Editable为支持的查询，
		 * 插入，删除和获取选择限制的接口。
		 */
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			Editable editable = originalEditText.getText();
			int start = originalEditText.getSelectionStart();

			Editable editable2 = null;
			int start2 = 0;
			// Mirrors into the popup field only when it is visible; otherwise editable2 stays null
			// and every mirror step below is skipped.
			if(inputView.getVisibility() == View.VISIBLE){
				editable2 = inputEditText.getText();
				start2 = inputEditText.getSelectionStart();
			}

			if (primaryCode == Keyboard.KEYCODE_CANCEL) {// 完成
				hideKeyboard();// 隐藏键盘
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 回退
				if (editable != null && editable.length() > 0) {
					if (start > 0) {
						// Deletes just the character left of the cursor, e.g. "AB1" with cursor 3
						// becomes "AB"; a cursor at 0 deletes nothing.
						editable.delete(start - 1, start);
					}
				}
				if(editable2 != null && editable2.length() > 0){
					if (start2 > 0) {
						editable2.delete(start2 - 1, start2);
					}
				}
			} else if (primaryCode > 500) {

				try {
					// A code such as 1601 becomes the string "1601" and is decoded as two-digit
					// halves; decode failures are caught so a bad key inserts nothing further.
					editable.insert(start, codeToChinese(String.valueOf(primaryCode)));
					if(editable2 != null)
						editable2.insert(start2, codeToChinese(String.valueOf(primaryCode)));

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {// 按下普通键
				// Codes up to 500 are taken as the character value itself, e.g. 65 inserts "A".
				editable.insert(start, Character.toString((char) primaryCode));
				if(editable2 != null)
					editable2.insert(start2, Character.toString((char) primaryCode));

			}
		}
	};
	
	/**
	 * Must be constructed after the activity's content view is set, because reOriente looks up the
	 * result views in it.
	 */
	public PlateKeyboardUtil(Activity activityContext) {		
		this.mActivityContext = activityContext;
		
		mHandler = new Handler();
		
		Window window = mActivityContext.getWindow();
		mDecorView = window.getDecorView();
		mContentView = window.findViewById(android.R.id.content);
		
		
		mCustomSoftInputWindowContentView = null;
		
		mCustomSoftInputWindow = new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// Any dismiss, including onlyHideKeyboard, restores the result view to full size.
		mCustomSoftInputWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(DeviceLog.MYLOG_SWITCH){
					DeviceLog.d("PlateKeyboardUtil", " mCustomSoftInputWindow OnDismissListener");
				}
				if(resultView != null){
					resultViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
					resultViewLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
					resultView.setLayoutParams(resultViewLayoutParams);
				}
			}
		});
		
		reOriente();
	}
	
	/**
	 * 切换小写和大写
	 */
	private void changeKey() {
		
		// Toggles letter keys between cases by shifting their first code by 32, the distance
		// between 'a' and 'A'; isupper records the resulting case.
		List<Keyboard.Key> keylist = plateKeyboardAll.getKeys();
	
		if(isupper){//如果当前是大写，则改为小写
			isupper = false;
			for (Keyboard.Key key : keylist) {
				if (key.label != null && isword(key.label.toString())) {
					key.label = key.label.toString().toLowerCase();
					key.codes[0] = key.codes[0] + 32;
				}
			}
		}else{//如果当前是小写，则改为大写
			isupper = true;
			for (Keyboard.Key key : keylist) {
				if (key.label != null && isword(key.label.toString())) {
					key.label = key.label.toString().toUpperCase();
					key.codes[0] = key.codes[0] - 32;
				}
			}
		}
	}
	
	/**
	 * 显示键盘
	 */
	public void showKeyboard() {
		if(!mCustomSoftInputWindow.isShowing()){
			
			// The sample image is only mirrored when the activity's drawable has non-empty bounds;
			// otherwise the popup's image is hidden and cleared.
			ImageView imageSampleView = mActivityContext.findViewById(R.id.image_sample);
			if(imageSampleView != null){
				Drawable imageSampleDrawable = imageSampleView.getDrawable();
				if(DeviceLog.MYLOG_SWITCH){
					DeviceLog.d("PlateKeyboardUtil", " imageSampleDrawable " + imageSampleDrawable + (imageSampleDrawable != null && imageSampleDrawable.getBounds().isEmpty()));
				}
				if(imageSampleDrawable != null && !imageSampleDrawable.getBounds().isEmpty()){
					landImageSample.setVisibility(View.VISIBLE);
					landImageSample.setImageDrawable(imageSampleDrawable);
				}else{
					landImageSample.setVisibility(View.GONE);
					landImageSample.setImageDrawable(null);
					
				}
			}
			
			inputEditText.setText(originalEditText.getEditableText().toString());
			
			final int inputEditTextSelection = originalEditText.getEditableText().length();
			// Places the cursor one before the end, e.g. text "ABC" of length 3 gives selection 2;
			// empty text gives 0.
			originalEditText.setSelection(inputEditTextSelection == 0 ? 0 : inputEditTextSelection - 1);
			inputEditText.setSelection(inputEditTextSelection == 0 ? 0 : inputEditTextSelection - 1);
			
			Display defaultDisplay = mActivityContext.getWindowManager().getDefaultDisplay();
			
			float density = mActivityContext.getResources().getDisplayMetrics().density;
			// Screen height in pixels from the default display, used as the limit when deciding
			// whether the result view fits above the keyboard.
			final int screenHeight = defaultDisplay.getHeight();
			
			// Each show is first laid out as the first one: wrap content without inputView, whatever
			// sizes an earlier full-screen show left.
			mCustomSoftInputWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			inputMethodView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			inputView.setVisibility(View.GONE);
			mCustomSoftInputWindow.showAtLocation(mDecorView, Gravity.BOTTOM, 0, 0);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
				mCustomSoftInputWindow.update();
			}

		
			// Posted so the measurement runs after the popup's first layout pass; measuring right
			// after showAtLocation would read heights not yet set.
			mHandler.post(new Runnable() {   
			    @Override   
			    public void run() {   
			    	int inputMethodViewHeight = keyboardView.getMeasuredHeight();
			    	
			    	if(DeviceLog.MYLOG_SWITCH){
			    		DeviceLog.d("PlateKeyboardUtil", String.format(" mCustomSoftInputWindowContentView height %d,resultDetailView.getHeight() %d+inputMethodViewHeight %d< screenHeight %d  keyboardView.getMeasuredWidth() %d", 
			    				mCustomSoftInputWindowContentView.getMeasuredHeight(), 
			    				resultDetailView.getHeight(), inputMethodViewHeight, screenHeight,
			    				keyboardView.getMeasuredWidth()));
			    		DeviceLog.d("PlateKeyboardUtil", String.format(" mCustomSoftInputWindowContentView width %d, inputMethodView width %d,keyboardView.getWidth() %d,keyboardView.getMeasuredWidth() %d", 
			    				mCustomSoftInputWindowContentView.getWidth(), 
			    				inputMethodView.getWidth(), keyboardView.getWidth(),
			    				keyboardView.getMeasuredWidth()));
			    	}
			    	
			    	// Example: result detail height 1000 plus keyboard height 600 is below screen
			    	// height 1920, so the keyboard stays compact and the result view is sized to
			    	// 1920 minus the keyboard view's height.
			    	if(resultDetailView != null 
			    			&& resultDetailView.getHeight() + inputMethodViewHeight < screenHeight){//resultActivity视窗的高度还没有占满保持默认
			    		mCustomSoftInputWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			    		inputView.setVisibility(View.GONE);
			    		inputMethodViewHeight = inputMethodView.getMeasuredHeight();// 在update之后去获得inputMethodView的高度才是不包含resultDetailView高度的大小
			    		if(resultView != null){
							resultViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
							resultViewLayoutParams.height = screenHeight - inputMethodViewHeight;
							resultView.setLayoutParams(resultViewLayoutParams);
						}
					}else{//resultActivity视窗的高度已经占满，输入法视图进行resize

						if(DeviceLog.MYLOG_SWITCH){
							DeviceLog.d("PlateKeyboardUtil", String.format(" CustomSoftInputWindow resize keyboardView.getMeasuredHeight=%d, inputMethodView.getMeasuredHeight=%d", keyboardView.getMeasuredHeight(), inputMethodView.getMeasuredHeight()));
						}
						
						// The result content does not fit above the keyboard, so the popup goes
						// full screen and shows its own input row for editing instead.
						ViewGroup.LayoutParams inputMethodViewLayoutParams = inputMethodView.getLayoutParams();
						inputMethodViewLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
						inputMethodView.setLayoutParams(inputMethodViewLayoutParams);
						
						inputView.setVisibility(View.VISIBLE);
			    		mCustomSoftInputWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			    			mCustomSoftInputWindow.dismiss();// 必须要有这个dismiss不然在7.0及以上的手机中新的布局会压在旧的布局下面或覆盖旧布局
			    			mCustomSoftInputWindow.showAtLocation(mDecorView, Gravity.BOTTOM, 0, 0);
			    		}else{
			    			mCustomSoftInputWindow.update();
			    		}
			    		if(resultView != null){
							resultViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
							resultViewLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
							resultView.setLayoutParams(resultViewLayoutParams);
						}
					}
			    }   
			});  
		}

	}

	/**隐藏键盘
	 * 
	 */
	public void hideKeyboard() {
		if(mCustomSoftInputWindow.isShowing()){
			mCustomSoftInputWindow.dismiss();
		}
		if(resultView != null){
			resultViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			resultViewLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			resultView.setLayoutParams(resultViewLayoutParams);
		} 
		if(inputView != null && inputView.getVisibility() == View.VISIBLE)
			originalEditText.setText(inputEditText.getEditableText().toString());
	
	}
	/** 单纯的隐藏键盘
	 */
	public void onlyHideKeyboard() {
		if(mCustomSoftInputWindow.isShowing()){
			mCustomSoftInputWindow.dismiss();
		}
	
	}
	/**
	 * 判断是否是英文字母
	 * @param str
	 * @return
	 */
	private boolean isword(String str){
		String wordstr = "abcdefghijklmnopqrstuvwxyz";
		if (wordstr.indexOf(str.toLowerCase())>-1) {
			return true;
		}
		return false;
	}
	
    /** 
     * 这个方法实现了将汉字的GB2312编码转换为汉字。 
     * 
     * @param gb2312Code 用16进制数字表示的GB2312编码 
     * @return 返回由GB2312编码转换过来的汉字 
     * @throws Exception 
     */
    public static String gb2312TOWord(String gb2312Code) throws Exception {
        String word = "";
        int size = gb2312Code.length() / 2;
        byte[] bytes = new byte[size];
        for (int index = 0; index < bytes.length; index++) {
            String strByte = gb2312Code.substring(index * 2, index * 2 + 1);
            int intByte = Byte.parseByte(strByte, 16);
            intByte <<= 4;
            strByte = gb2312Code.substring(index * 2 + 1, index * 2 + 2);
            bytes[index] = (byte) (intByte | Byte.parseByte(strByte, 16));
        }
        if (bytes.length > 0) {
            word = new String(bytes, "gbk");
        }
        return word;
    }
    
    /**
     * Splits the code into a two-digit high part and the rest as the low part, adding 160 to each
     * to form a GB2312 byte pair; e.g. "1601" gives bytes 176 and 161, and "501" gives 210 and
     * 161.
     */
    public String codeToChinese(String codeStr){
    	String chinese = "";
    	for(int i = 0;i < codeStr.length(); i+=4){
    		byte[] bytes = new byte[2];
    		String highCode = codeStr.substring(i, i+2);
    		int tempHigh = Integer.parseInt(highCode);
    		bytes[0]=(byte)(tempHigh+160);
    		
    		// Takes the remainder of the string, not four characters, so only single-group codes
    		// decode as intended.
    		String lowCode = codeStr.substring(i+2, codeStr.length());
    		int tempLow = Integer.parseInt(lowCode);
    		bytes[1]=(byte)(tempLow+160);
    		String reStr="";
        	try {	
        		reStr = new String(bytes,"GB2312");
        	} catch (Exception e) {
        		e.printStackTrace();
    		}
        	chinese+=reStr;
    	}
    	return chinese;
    }
    

	

	/**
	 * Wired to the confirm button in the popup, so confirming behaves like the done key.
	 */
	@Override
	public void onClick(View v) {
		hideKeyboard();
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		if(resultView != null){
			resultViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			resultViewLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			resultView.setLayoutParams(resultViewLayoutParams);
		}
		
	}
	
	/**
	 * Re-reads the activity's result views and rebuilds the popup content and keyboard; call it
	 * again whenever those views or the display size change so later shows use fresh references.
	 */
	public void reOriente() {
		originalEditText = mActivityContext.findViewById(R.id.tv_result_content);
		resultDetailView = mActivityContext.findViewById(R.id.result_detail_view);
		resultView =  mActivityContext.findViewById(R.id.result_view);
		resultViewLayoutParams = null;
		if(resultView != null){
			resultViewLayoutParams = resultView.getLayoutParams();
		}
		
			if(mCustomSoftInputWindowContentView != null){
				mCustomSoftInputWindowContentView = null;
			}
			// A fresh inflation replaces any earlier content, so state in the old popup views,
			// including inputEditText text, is discarded.
			mCustomSoftInputWindowContentView = LayoutInflater.from(mActivityContext).inflate(R.layout.vin_plate_input, null);
		inputMethodView = mCustomSoftInputWindowContentView.findViewById(R.id.input_method_view);
		inputView = mCustomSoftInputWindowContentView.findViewById(R.id.input_view);
		landImageSample = mCustomSoftInputWindowContentView.findViewById(R.id.land_image_sample);
		inputEditText = mCustomSoftInputWindowContentView.findViewById(R.id.tv_input_content);
		btnInputConfirm = mCustomSoftInputWindowContentView.findViewById(R.id.btn_input_confirm);
		if (btnInputConfirm != null) {
			btnInputConfirm.setOnClickListener(this);
		}
		
		keyboardView = mCustomSoftInputWindowContentView.findViewById(R.id.plate_keyboard_view);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(false);// 关闭按键弹出的预览气泡
		keyboardView.setOnKeyboardActionListener(listener);
		if(plateKeyboardAll != null){
			plateKeyboardAll = null;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		mActivityContext.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		if(DeviceLog.MYLOG_SWITCH){
			DeviceLog.d("PlateKeyboardUtil", String.format(" real DisplayMetrics width %d, height %d", dm.widthPixels, dm.heightPixels));
		}
		
		// Built from the real display size in pixels, including system decoration areas, rather
		// than the window size.
		plateKeyboardAll = new PlateKeyboard(mActivityContext, R.xml.vin_plate_keyboard, 0, dm.widthPixels, dm.heightPixels);
		keyboardView.setKeyboard(plateKeyboardAll);
		
		mCustomSoftInputWindow.setContentView(mCustomSoftInputWindowContentView);
		mCustomSoftInputWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		// Resets to the compact size; showKeyboard later decides whether to expand it.
		mCustomSoftInputWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 是否正在显示
	 * @return
	 */
	public boolean isShowing() {
		return mCustomSoftInputWindow != null && mCustomSoftInputWindow.isShowing();
	}
	
}
