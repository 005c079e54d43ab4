/*
 * Turns a list of JSON annotation objects into rows of an Android list, and tags each row's
 * clickable views with action strings such as "edit_<id>", "delete_<id>" or "share_<id>". getView
 * inflates or reuses a row, then bindItem rebinds all the view fields to that row, resets them,
 * wires listeners, fills the content by annotation type and tags the views. The view fields are
 * shared state that point at whichever row was bound last, so they are valid only during a binding
 * pass. Color button clicks go through onClick to handleAction, and other clicks go through
 * clickListener to handleClick; both handlers do nothing here, so a subclass that overrides them
 * receives the events.
 */
package com.tordenex.annotation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.common.AppConstants;
import com.tordenex.main.SessionState;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Check marks for the four color buttons; these and the view fields below are reassigned on
     * every bindItem call, so they refer only to the most recently bound row.
     */
    ImageView yellowCheck;

    ImageView greenCheck;

    ImageView pinkCheck;

    ImageView blueCheck;

    private RelativeLayout yellowLayout;

    private RelativeLayout greenLayout;

    private RelativeLayout pinkLayout;

    private RelativeLayout blueLayout;

    private RelativeLayout overlappingLayout;

    private RelativeLayout deleteLayout;

    private RelativeLayout colorOptionsLayout;

    private TextView annotationLabel;

    private TextView secondInfo;

    private TextView thirdInfo;

    private TextView verticalBar;

    private ImageView annotationIcon;

    private ImageView deleteTrash;

    private ImageView shareHighlight;

    /**
     * Layout resource that getView inflates for each new row.
     */
    private int layoutId;

    private Activity activity;

    /**
     * Held by reference, so changes made to the caller's list show up in getCount and getView; a
     * null list counts as empty.
     */
    private ArrayList<JSONObject> items;

    /**
     * Together with appMode "2", index 0 hides the share button in configureHighlight.
     */
    private int listIndex;

    /**
     * When true, configureHighlight always hides the share button.
     */
    private boolean readOnly;

    /**
     * Read only by applyMargins; false hides the delete, bar and share views of a single-row list,
     * and the default is true.
     */
    private boolean editMode = true;

    public AnnotationAdapter(Activity activity, int layoutId, ArrayList<JSONObject> items, int listIndex, boolean readOnly) {
        this.layoutId = layoutId;
        this.activity = activity;
        this.items = items;
        this.listIndex = listIndex;
        this.readOnly = readOnly;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Main method to get the view for an element on the list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If the object has no "id", the stack trace is printed and the row tag stays the empty
        // string.
        JSONObject annotation = items.get(position);
        String uniqueId = "";
        try {
            uniqueId = annotation.getString("id");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Both branches bind the row in the same way; only a missing convertView causes a new
        // inflation.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the list attaches the returned view itself.
            convertView = inflater.inflate(layoutId, null);
            convertView.setTag(uniqueId);
            bindItem(convertView, annotation);
        } else {
            // A recycled row may hold another annotation, so it is bound to this one
            convertView.setTag(uniqueId);
            bindItem(convertView, annotation);
        }
        return convertView;
    }

    /**
     * Initialize class variables based on layout views
     */
    private void bindAnnotationViews(View view) {
        annotationIcon = (ImageView) view.findViewById(R.id.annotationIcon);
        annotationLabel = (TextView) view.findViewById(R.id.annotationLabel);
        overlappingLayout = (RelativeLayout) view.findViewById(R.id.overlappingRelativeLayout);
        // Reset to visible on every bind because configureHighlight hides it for highlight rows,
        // and a recycled row may still be hidden.
        overlappingLayout.setVisibility(View.VISIBLE);
        secondInfo = (TextView) view.findViewById(R.id.secondInfo);
        thirdInfo = (TextView) view.findViewById(R.id.thirdinfo);

        deleteLayout = (RelativeLayout) view.findViewById(R.id.deleteAnnotation);
        deleteTrash = (ImageView) view.findViewById(R.id.deleteAnnotation_trash);
        // Trash, share and color options start hidden, and only the type-specific code turns them
        // back on.
        deleteTrash.setVisibility(View.GONE);

        shareHighlight = (ImageView) view.findViewById(R.id.share_highlight);
        shareHighlight.setVisibility(View.GONE);

        colorOptionsLayout = (RelativeLayout) view.findViewById(R.id.annotation_highlight_color_options);
        colorOptionsLayout.setVisibility(View.GONE);

        verticalBar = (TextView) view.findViewById(R.id.vertical_bar);
        bindColorViews(view);

    }

    /**
     * Initialize class variables based on layout views related to color selection buttons for highlighter
     */
    private void bindColorViews(View view) {
        // The four color buttons and their check marks are looked up inside the highlight color
        // container, not the whole row.
        View colorLayout = view.findViewById(R.id.highlight_color_layout);
        yellowLayout = (RelativeLayout) colorLayout.findViewById(R.id.btnColor1layout);
        greenLayout = (RelativeLayout) colorLayout.findViewById(R.id.btnColor2layout);
        pinkLayout = (RelativeLayout) colorLayout.findViewById(R.id.btnColor3layout);
        blueLayout = (RelativeLayout) colorLayout.findViewById(R.id.btnColor4layout);
        yellowCheck = (ImageView) colorLayout.findViewById(R.id.imgBtnColor1check);
        greenCheck = (ImageView) colorLayout.findViewById(R.id.imgBtnColor2check);
        pinkCheck = (ImageView) colorLayout.findViewById(R.id.imgBtnColor3check);
        blueCheck = (ImageView) colorLayout.findViewById(R.id.imgBtnColor4check);
    }

    /**
     * Hide the color check marks for the color selection buttons
     */
    private void hideColorChecks() {
        // Cleared before bindAnnotation, so a recycled row does not keep a previous highlight's
        // check; selectColorCheck later shows at most one.
        yellowCheck.setVisibility(View.GONE);
        greenCheck.setVisibility(View.GONE);
        pinkCheck.setVisibility(View.GONE);
        blueCheck.setVisibility(View.GONE);
    }

    /**
     * Add click listeners to the different views
     */
    private void setClickListeners() {
        // Color buttons use this adapter's onClick, which maps them to a color action; the other
        // views use clickListener, which forwards the view to handleClick.
        yellowLayout.setOnClickListener(this);
        greenLayout.setOnClickListener(this);
        pinkLayout.setOnClickListener(this);
        blueLayout.setOnClickListener(this);

        deleteLayout.setOnClickListener(clickListener);
        deleteTrash.setOnClickListener(clickListener);
        overlappingLayout.setOnClickListener(clickListener);
        shareHighlight.setOnClickListener(clickListener);
    }

    /**
     * Apply custom margins to certain elements on the annotation view if the list holds a single annotation
     */
    private void applyMargins() {
        RelativeLayout.LayoutParams params;
        // Called only for a highlight in a list of at most one row, where the type icon is hidden
        // and the single-row dimensions are used.
        annotationIcon.setVisibility(View.GONE);

        int layoutMargin = (int) activity.getResources().getDimension(R.dimen.editmode_highlight_coloricon_margin_single);
        int leftLayoutMargin = (int) activity.getResources().getDimension(R.dimen.editmode_left_margin_single);

        // Fresh WRAP_CONTENT params replace whatever the color options layout had, carrying only
        // the left margin.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(leftLayoutMargin, 0, 0, 0);
        colorOptionsLayout.setLayoutParams(params);

        // Green, pink and blue each get the same left spacing; yellow, the first button, keeps its
        // layout margins.
        params = (android.widget.RelativeLayout.LayoutParams) greenLayout.getLayoutParams();
        params.setMargins(layoutMargin, 0, 0, 0);
        greenLayout.setLayoutParams(params);

        params = (android.widget.RelativeLayout.LayoutParams) pinkLayout.getLayoutParams();
        params.setMargins(layoutMargin, 0, 0, 0);
        pinkLayout.setLayoutParams(params);

        params = (android.widget.RelativeLayout.LayoutParams) blueLayout.getLayoutParams();
        params.setMargins(layoutMargin, 0, 0, 0);
        blueLayout.setLayoutParams(params);

        int deleteLayoutMargin = (int) activity.getResources().getDimension(R.dimen.deletelayout_margin_right_single);
        params = (android.widget.RelativeLayout.LayoutParams) deleteLayout.getLayoutParams();
        params.setMargins(0, 0, deleteLayoutMargin, 0);
        deleteLayout.setLayoutParams(params);

        int verticalBarMargin = (int) activity.getResources().getDimension(R.dimen.verticalbar_margin_right_single);
        params = (android.widget.RelativeLayout.LayoutParams) verticalBar.getLayoutParams();
        params.setMargins(0, 0, verticalBarMargin, 0);
        verticalBar.setLayoutParams(params);

        // Outside edit mode a single highlight shows only the color picker.
        if (!editMode) {
            deleteLayout.setVisibility(View.GONE);
            verticalBar.setVisibility(View.GONE);
            shareHighlight.setVisibility(View.GONE);
        }
    }

    /**
     * Bind information from JSONObject to different views in the annotation menu item
     */
    private void bindAnnotation(JSONObject annotation) {
        Boolean overlapping = false;
        String type = "";
        String label = "";
        try {
            // Reverses JavaScript string escaping in the label; if "label" is missing, the
            // JSONException skips every later step of this method, including the type branches.
            label = StringEscapeUtils.unescapeJavaScript(annotation.getString("label"));
            // The JSON carries a drawable resource id, which is loaded directly.
            int annotationIcon = annotation.getInt("annotationIcon");
            this.annotationIcon.setImageDrawable(activity.getResources().getDrawable(annotationIcon));

            secondInfo.setText(label);
            secondInfo.setPadding(0, 0, 0, (int) activity.getResources().getDimensionPixelSize(R.dimen.topicLabelMarginRight));
            if (annotation.has("type"))
                type = annotation.getString("type");

            if (annotation.has(AppConstants.IS_PAGE_LINK))
                overlapping = annotation.getBoolean(AppConstants.IS_PAGE_LINK);

            // Notes and page links show their text only in the single-line secondInfo, with the
            // title hidden; for example, a "weblink" instead shows the label as the title and the
            // "link" value below it.
            if (type.equals("note") || overlapping) { // Notes don't have title so the label is hidden.
                secondInfo.setSingleLine(true);
                annotationLabel.setVisibility(View.INVISIBLE);
            } else if (type.equals("weblink")) {
                annotationLabel.setText(label);
                secondInfo.setText(annotation.getString("link"));
            } else if (type.equals("hyperlink")) {
                annotationLabel.setText(label);
                // Hyperlinks show the linked book title in secondInfo and the chapter title in the
                // third line, which is made visible.
                secondInfo.setText(annotation.getString("linkedBookTitle"));
                thirdInfo.setVisibility(View.VISIBLE);
                thirdInfo.setText(annotation.getString("linkedChapterTitle"));
            } else if (type.equals("voice") || type.equals("file")) {
                annotationLabel.setVisibility(View.INVISIBLE);
            } else if (type.equals("highlight")) {
                shareHighlight.setVisibility(View.VISIBLE);
                // Highlights show the share button first; configureHighlight then decides its
                // final visibility.
                tagColorButtons(annotation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add unique ID to the color selection buttons and handle highlighter color selection
     */
    private void tagColorButtons(JSONObject annotation) {
        String uniqueId;
        try {
            uniqueId = annotation.getString("id");
            // One shared map holding the id and the selected text (empty when absent) is set as
            // the tag on all four color buttons, and onClick reads it back.
            HashMap data = new HashMap();
            data.put("id", uniqueId);
            String selectedText = "";
            if (annotation.has("selectedText"))
                selectedText = annotation.getString("selectedText");
            data.put("selectedText", selectedText);
            yellowLayout.setTag(data);
            greenLayout.setTag(data);
            pinkLayout.setTag(data);
            blueLayout.setTag(data);

            configureHighlight(annotation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepare UI for type highlight
     */
    private void configureHighlight(JSONObject annotation) {
        try {
            String cssClass = "";
            // The result is unused, but a missing "id" throws here and skips the whole highlight
            // configuration.
            annotation.getString("id");
            if (annotation.has("cssClass")) {
                cssClass = annotation.getString("cssClass");
            }
            annotationLabel.setVisibility(View.INVISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);

            // Share is shown only when appMode is "2", canShareHighlight is true, readOnly is
            // false and listIndex is not 0; for example, appMode "2" with listIndex 1 shows it,
            // and listIndex 0 hides it.
            if (!SessionState.appMode.equals("2")
                    || !activity.getResources().getBoolean(R.bool.canShareHighlight)
                    || readOnly
                    || (SessionState.appMode.equals("2") && listIndex == 0)) {
                shareHighlight.setVisibility(View.GONE);
            } else {
                shareHighlight.setVisibility(View.VISIBLE);
            }

            // With the color flag on, the color picker and the delete layout replace the
            // overlapping layout; with it off, only the trash icon is left as the delete control.
            if (activity.getResources().getBoolean(R.bool.showHighlightColor)) {
                deleteTrash.setVisibility(View.GONE);
                verticalBar.setVisibility(View.VISIBLE);
                overlappingLayout.setVisibility(View.GONE);
                colorOptionsLayout.setVisibility(View.VISIBLE);
                selectColorCheck(cssClass);

                // For example, a list of three rows shows the type icon and hides the bar, while a
                // list of one row takes the single-row margins.
                if (getCount() > 1) {
                    annotationIcon.setVisibility(View.VISIBLE);
                    verticalBar.setVisibility(View.GONE);
                } else {
                    applyMargins();
                }
            } else {
                deleteTrash.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.GONE);
                verticalBar.setVisibility(View.GONE);
                shareHighlight.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bind annotation item information to the listview item
     */
    private void bindItem(View convertView, JSONObject annotation) {
        // Order matters: every later step uses the view fields found first, and tagViews must run
        // after bindAnnotation because tagDeleteButton reads the visibility that
        // configureHighlight set.
        bindAnnotationViews(convertView);
        hideColorChecks();
        setClickListeners();
        bindAnnotation(annotation);
        tagViews(annotation);

    }

    /**
     * Add unique IDs to views so we know which highlight or annotation has been selected
     */
    private void tagViews(JSONObject annotation) {
        String uniqueId = "";
        Boolean overlapping = false;
        String type;
        try {
            // A missing "type" or "id" throws here, so overlappingLayout gets no new tag, but the
            // delete and share tagging below still runs.
            type = annotation.getString("type");
            uniqueId = annotation.getString("id");

            // optBoolean yields false when the key is absent, so only explicit page links take
            // this branch and get tagged with their link.
            if (Boolean.valueOf(annotation.optBoolean(AppConstants.IS_PAGE_LINK))) {
                String webLink = annotation.getString("link");
                overlappingLayout.setTag("viewPageLink_" + webLink);
            } else if(type.equals("glossary")) {
                // For example, id "a1" with x "10" and y "20" gives the tag
                // launchGlossaryPopup_{"id":"a1","x":"10","y":"20"}.
                JSONObject data = new JSONObject();
                data.put("id", uniqueId);
                data.put("x", annotation.getString("x"));
                data.put("y", annotation.getString("y"));

                overlappingLayout.setTag("launchGlossaryPopup_" + data.toString());
            } else {
                overlappingLayout.setTag("edit_" + uniqueId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tagDeleteButton(annotation);
        // If the id could not be read, the tag is just "share_".
        shareHighlight.setTag("share_" + uniqueId);
    }

    /**
     * Add unique ID to the delete button
     */
    private void tagDeleteButton(JSONObject annotation) {
        try {
            String uniqueId = annotation.getString("id");
            // Only the delete control that configureHighlight left visible is tagged, so
            // handleClick can tell which one carries the id.
            if (deleteLayout.getVisibility() == View.VISIBLE) {
                deleteLayout.setTag("delete_" + uniqueId);
                // Without a share button beside it, the delete layout takes the single-row right
                // margin.
                if (shareHighlight.getVisibility() != View.VISIBLE) {
                    int deleteLayoutMargin = (int) activity.getResources().getDimension(R.dimen.deletelayout_margin_right_single);
                    RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) deleteLayout.getLayoutParams();
                    params.setMargins(0, 0, deleteLayoutMargin, 0);
                    deleteLayout.setLayoutParams(params);
                }
            } else if (deleteTrash.getVisibility() == View.VISIBLE) {
                deleteTrash.setTag("delete_" + uniqueId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a view of a list item is clicked; does nothing here
     */
    public void handleClick(View view) {

    }

    /**
     * Handles the action of the click; does nothing here
     */
    public void handleAction(String action, String uniqueId, String selectedText) {

    }

    /**
     * Selects the one check marker displayed on the color selection buttons
     */
    public void selectColorCheck(String color) {
        // An unrecognized class, including the empty string used when cssClass is missing, changes
        // nothing, so all checks stay hidden from hideColorChecks.
        if (color.equals("op_highlightYellow")) {
            yellowCheck.setVisibility(View.VISIBLE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.GONE);
        } else if (color.equals("op_highlightGreen")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.VISIBLE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.GONE);
        } else if (color.equals("op_highlightPink")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.VISIBLE);
            blueCheck.setVisibility(View.GONE);
        } else if (color.equals("op_highlightBlue")) {
            yellowCheck.setVisibility(View.GONE);
            greenCheck.setVisibility(View.GONE);
            pinkCheck.setVisibility(View.GONE);
            blueCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This click listener is invoked when a highlight color button is clicked
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {
        // The four button layouts map in order to yellow, green, pink and blue; any other id
        // leaves the action empty.
        String action = "";
        switch (view.getId()) {
            case R.id.btnColor1layout:
                action = "op_highlightYellow";
                break;
            case R.id.btnColor2layout:
                action = "op_highlightGreen";
                break;

            case R.id.btnColor3layout:
                action = "op_highlightPink";
                break;
            case R.id.btnColor4layout:
                action = "op_highlightBlue";
                break;
        }
        // The tag is the shared map set by tagColorButtons for the row these buttons were last
        // bound to.
        HashMap data = (HashMap) view.getTag();
        String uniqueId = (String) data.get("id");
        String selectedText = "";
        if (data.containsKey("selectedText"))
            selectedText = (String) data.get("selectedText");
        handleAction(action, uniqueId, selectedText);
    }

    /**
     * Used to set the annotation list view into editMode
     */
    public void setEditMode(boolean editMode) {
        // Only rows bound after this call see the new mode; already bound rows are unchanged until
        // the list rebinds them.
        this.editMode = editMode;
    }

    @Override
    public int getCount() {
        // A null list is reported as empty rather than failing.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the raw JSONObject at that position.
        return items.get(pos);
    }

    /**
     * Main click listener which then calls handleClick passing the view
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Forwards every non-color click to handleClick, which does nothing unless overridden.
            handleClick(view);
        }
    };

}
