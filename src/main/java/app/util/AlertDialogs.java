/*
 * Builds AlertDialog objects from custom layouts, with one static factory per layout variant; none
 * of them calls show(), so the caller must. Each factory inflates its layout without a parent and
 * finds the title, content and button views by id. It makes a button visible and attaches the
 * caller's listener only when that listener is non-null, then sets the inflated view on a fresh
 * dialog that cannot be cancelled. The custom buttons take plain View.OnClickListener callbacks
 * rather than dialog button callbacks, so the caller's listeners must close the dialog themselves.
 * Only the info dialog uses the builder's own positive button, which is wired to the private
 * dismiss helper.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.polsat.stacjeneso.R;

public class AlertDialogs {

    /**
     * A null title or content clears that text view. A null button text keeps the label defined in
     * the layout. A null listener leaves that button at its layout-defined visibility, with no
     * click handling attached.
     */
    public static AlertDialog createTwoButtonDialog(
            Context activity,
            String title,
            String content,
            String positiveBtnText,
            View.OnClickListener positiveBtnFunction,
            String negativeBtnText,
            View.OnClickListener negativeBtnFunction
    ) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        // With a null parent, the attributes on the XML root's own layout params are not applied;
        // the dialog becomes the view's container through setView further down.
        View alertCustomDialog = inflater.inflate(R.layout.custom_alert_dialog_2_btn, null);
        // The dialog is created empty and gets all of its content through setView; the builder
        // sets no text or buttons here.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        LinearLayout buttonsContainer = alertCustomDialog.findViewById(R.id.alert_buttons_container);

        Button positiveBtnAlert = alertCustomDialog.findViewById(R.id.alert_positive_button);
        Button negativeBtnAlert = alertCustomDialog.findViewById(R.id.alert_negative_button);

        // Visibility, label and listener are set only for a non-null listener, so passing a text
        // with a null listener has no effect on that button.
        if (positiveBtnFunction != null) {
            positiveBtnAlert.setVisibility(View.VISIBLE);
            if (positiveBtnText != null) {
                positiveBtnAlert.setText(positiveBtnText); //set text
            }
            positiveBtnAlert.setOnClickListener(positiveBtnFunction); //set listener
        }
        if (negativeBtnFunction != null) {
            negativeBtnAlert.setVisibility(View.VISIBLE);
            if (negativeBtnText != null) {
                negativeBtnAlert.setText(negativeBtnText); //set text
            }
            negativeBtnAlert.setOnClickListener(negativeBtnFunction); //set listener
        }

        TextView alertDialogTitle = alertCustomDialog.findViewById(R.id.alert_dialog_title);
        alertDialogTitle.setText(title);

        TextView alertDialogContent = alertCustomDialog.findViewById(R.id.alert_dialog_content);
        alertDialogContent.setText(content);

        // Stacks the buttons vertically when both labels are given and either is longer than the
        // max_button_text_length integer resource. For example, with a limit of 10, 'Cancel' (6)
        // and 'Open settings' (13) stack, while two 6-character labels keep the layout's own
        // orientation. If either text is null, no check is made.
        int maxBtnTextLength = activity.getResources().getInteger(R.integer.max_button_text_length);
        if (positiveBtnText != null && negativeBtnText != null) {
            if (positiveBtnText.length() > maxBtnTextLength || negativeBtnText.length() > maxBtnTextLength) {
                buttonsContainer.setOrientation(LinearLayout.VERTICAL);
            }
        }

        alertDialog.setView(alertCustomDialog);
        // Back presses and taps outside cannot close the dialog, so a visible button's listener,
        // or the caller in code, has to dismiss it.
        alertDialog.setCancelable(false);

        return alertDialog;
    }

   /**
    * Applies the same per-button rules as the two-button variant, now for three buttons, and also
    * shows the message argument in the alert_card_name text view. The button container is always
    * stacked vertically, whatever the label lengths.
    */
   public static AlertDialog createThreeButtonDialog(
           Context activity,
           String title,
           String content,
           String message,
           String firstBtnText,
           View.OnClickListener firstBtnFunction,
           String secondBtnText,
           View.OnClickListener secondBtnFunction,
           String thirdBtnText,
           View.OnClickListener thirdBtnFunction
    ) {

       LayoutInflater inflater = LayoutInflater.from(activity);
       View alertCustomDialog = inflater.inflate(R.layout.custom_alert_dialog_3_btn, null);
       AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
       LinearLayout buttonsContainer = alertCustomDialog.findViewById(R.id.alert_buttons_container);

       Button firstBtnAlert = alertCustomDialog.findViewById(R.id.alert_first_button);
       Button secondBtnAlert = alertCustomDialog.findViewById(R.id.alert_second_button);
       Button thirdBtnAlert = alertCustomDialog.findViewById(R.id.alert_third_button);

       if (firstBtnFunction != null) {
           firstBtnAlert.setVisibility(View.VISIBLE);
           if (firstBtnText != null) {
               firstBtnAlert.setText(firstBtnText); //set text
           }
           firstBtnAlert.setOnClickListener(firstBtnFunction); //set listener
       }
       if (secondBtnFunction != null) {
           secondBtnAlert.setVisibility(View.VISIBLE);
           if (secondBtnText != null) {
               secondBtnAlert.setText(secondBtnText); //set text
           }
           secondBtnAlert.setOnClickListener(secondBtnFunction); //set listener
       }
       if (thirdBtnFunction != null) {
           thirdBtnAlert.setVisibility(View.VISIBLE);
           if (thirdBtnText != null) {
               thirdBtnAlert.setText(thirdBtnText); //set text
           }
           thirdBtnAlert.setOnClickListener(thirdBtnFunction); //set listener
       }

       TextView alertDialogTitle = alertCustomDialog.findViewById(R.id.alert_dialog_title);
       alertDialogTitle.setText(title);

       TextView alertDialogContent = alertCustomDialog.findViewById(R.id.alert_dialog_content);
       alertDialogContent.setText(content);

       TextView alertCardName = alertCustomDialog.findViewById(R.id.alert_card_name);
       alertCardName.setText(message);

       buttonsContainer.setOrientation(LinearLayout.VERTICAL);
       alertDialog.setView(alertCustomDialog);
       alertDialog.setCancelable(false);

       return alertDialog;
   }

    /**
     * A two-button dialog whose body is split across two text views, first and second content.
     * Button visibility, labels and vertical stacking follow the same rules as
     * createTwoButtonDialog.
     */
    public static AlertDialog createLocationStepsDialog(
            Context activity,
            String title,
            String firstContent,
            String secondContent,
            String positiveBtnText,
            View.OnClickListener positiveBtnFunction,
            String negativeBtnText,
            View.OnClickListener negativeBtnFunction
    ) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View alertCustomDialog = inflater.inflate(R.layout.custom_alert_dialog_activate_location_steps, null);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        LinearLayout buttonsContainer = alertCustomDialog.findViewById(R.id.alert_buttons_container);

        Button positiveBtnAlert = alertCustomDialog.findViewById(R.id.alert_positive_button);
        Button negativeBtnAlert = alertCustomDialog.findViewById(R.id.alert_negative_button);

        if (positiveBtnFunction != null) {
            positiveBtnAlert.setVisibility(View.VISIBLE);
            if (positiveBtnText != null) {
                positiveBtnAlert.setText(positiveBtnText); //set text
            }
            positiveBtnAlert.setOnClickListener(positiveBtnFunction); //set listener
        }
        if (negativeBtnFunction != null) {
            negativeBtnAlert.setVisibility(View.VISIBLE);
            if (negativeBtnText != null) {
                negativeBtnAlert.setText(negativeBtnText); //set text
            }
            negativeBtnAlert.setOnClickListener(negativeBtnFunction); //set listener
        }

        TextView alertDialogTitle = alertCustomDialog.findViewById(R.id.alert_dialog_title);
        alertDialogTitle.setText(title);

        TextView alertDialogFirstContent = alertCustomDialog.findViewById(R.id.alert_dialog_first_content);
        alertDialogFirstContent.setText(firstContent);

        TextView alertDialogSecondContent = alertCustomDialog.findViewById(R.id.alert_dialog_second_content);
        alertDialogSecondContent.setText(secondContent);

        int maxBtnTextLength = activity.getResources().getInteger(R.integer.max_button_text_length);
        if (positiveBtnText != null && negativeBtnText != null) {
            if (positiveBtnText.length() > maxBtnTextLength || negativeBtnText.length() > maxBtnTextLength) {
                buttonsContainer.setOrientation(LinearLayout.VERTICAL);
            }
        }

        alertDialog.setView(alertCustomDialog);
        alertDialog.setCancelable(false);

        return alertDialog;
    }

    /**
     * The buttons are ImageButtons that take drawable resource ids instead of labels. An id is
     * applied only when its listener is non-null, so the image for a missing button is ignored. No
     * orientation check runs, because there is no text length to compare.
     */
    public static AlertDialog createImageButtonDialog(
            Context activity,
            String title,
            String content,
            int positiveBtnImage,
            View.OnClickListener positiveBtnFunction,
            int negativeBtnImage,
            View.OnClickListener negativeBtnFunction
    ) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View alertCustomDialog = inflater.inflate(R.layout.custom_alert_dialog_2_image_btn, null);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        LinearLayout buttonsContainer = alertCustomDialog.findViewById(R.id.alert_buttons_container);

        ImageButton positiveBtnAlert = alertCustomDialog.findViewById(R.id.alert_positive_image_button);
        ImageButton negativeBtnAlert = alertCustomDialog.findViewById(R.id.alert_negative_image_button);

        if (positiveBtnFunction != null) {
            positiveBtnAlert.setVisibility(View.VISIBLE);
            positiveBtnAlert.setImageResource(positiveBtnImage);
            positiveBtnAlert.setOnClickListener(positiveBtnFunction); //set listener
        }
        if (negativeBtnFunction != null) {
            negativeBtnAlert.setVisibility(View.VISIBLE);
            negativeBtnAlert.setImageResource(negativeBtnImage);
            negativeBtnAlert.setOnClickListener(negativeBtnFunction); //set listener
        }

        TextView alertDialogTitle = alertCustomDialog.findViewById(R.id.alert_dialog_title);
        alertDialogTitle.setText(title);

        TextView alertDialogContent = alertCustomDialog.findViewById(R.id.alert_dialog_content);
        alertDialogContent.setText(content);


        alertDialog.setView(alertCustomDialog);
        alertDialog.setCancelable(false);

        return alertDialog;
    }

    /**
     * Adds a drawable resource id for the description_image view. Unlike the button fields, the
     * image is set on every call.
     */
    public static AlertDialog createImageDialog(
            Context activity,
            String title,
            String content,
            int image,
            String positiveBtnText,
            View.OnClickListener positiveBtnFunction,
            String negativeBtnText,
            View.OnClickListener negativeBtnFunction
    ) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View alertCustomDialog = inflater.inflate(R.layout.custom_alert_dialog_image, null);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        LinearLayout buttonsContainer = alertCustomDialog.findViewById(R.id.alert_buttons_container);

        Button positiveBtnAlert = alertCustomDialog.findViewById(R.id.alert_positive_button);
        Button negativeBtnAlert = alertCustomDialog.findViewById(R.id.alert_negative_button);

        if (positiveBtnFunction != null) {
            positiveBtnAlert.setVisibility(View.VISIBLE);
            if (positiveBtnText != null) {
                positiveBtnAlert.setText(positiveBtnText); //set text
            }
            positiveBtnAlert.setOnClickListener(positiveBtnFunction); //set listener
        }
        if (negativeBtnFunction != null) {
            negativeBtnAlert.setVisibility(View.VISIBLE);
            if (negativeBtnText != null) {
                negativeBtnAlert.setText(negativeBtnText); //set text
            }
            negativeBtnAlert.setOnClickListener(negativeBtnFunction); //set listener
        }

        TextView alertDialogTitle = alertCustomDialog.findViewById(R.id.alert_dialog_title);
        alertDialogTitle.setText(title);

        TextView alertDialogContent = alertCustomDialog.findViewById(R.id.alert_dialog_content);
        alertDialogContent.setText(content);

        ImageView descriptionImage = alertCustomDialog.findViewById(R.id.description_image);
        descriptionImage.setImageResource(image);

        int maxBtnTextLength = activity.getResources().getInteger(R.integer.max_button_text_length);
        if (positiveBtnText != null && negativeBtnText != null) {
            if (positiveBtnText.length() > maxBtnTextLength || negativeBtnText.length() > maxBtnTextLength) {
                buttonsContainer.setOrientation(LinearLayout.VERTICAL);

                // When the buttons stack, both get wrap-content size and end gravity, so each
                // keeps its natural width and lines up on the end side. A single params object is
                // shared by both buttons.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.END;
                positiveBtnAlert.setLayoutParams(params);
                negativeBtnAlert.setLayoutParams(params);
            }
        }

        alertDialog.setView(alertCustomDialog);
        alertDialog.setCancelable(false);

        return alertDialog;
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so it can be passed as a method
     * reference; which button was pressed is ignored.
     */
    private static void dismiss(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Uses the builder's standard button instead of custom ones: a single positive button labelled
     * with ok_text that closes the dialog through dismiss. Passing -1 as image leaves the layout's
     * image view as it is.
     */
    public static AlertDialog createInfoDialog(
            Context activity,
            String title,
            String content,
            int image
    ) {
        View alertCustomDialog = LayoutInflater.from(activity).inflate(R.layout.info_alert_view, null);

        TextView alertDialogTitle = alertCustomDialog.findViewById(R.id.alert_title_tv);
        alertDialogTitle.setText(title);

        TextView alertDialogContent = alertCustomDialog.findViewById(R.id.alert_content_tv);
        alertDialogContent.setText(content);

        if (image != -1) {
            ImageView imageOfAlert = alertCustomDialog.findViewById(R.id.alert_image_iv);
            Drawable resourceImage = activity.getResources().getDrawable(image);
            imageOfAlert.setImageDrawable(resourceImage); //set image
        }

        return new AlertDialog.Builder(activity).setView(alertCustomDialog)
                .setCancelable(false).setPositiveButton(
                        activity.getString(R.string.ok_text),
                        AlertDialogs::dismiss
                ).create();
    }
}
