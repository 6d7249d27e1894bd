/*
 * Gives dac_core code one place to look up resource ids. Each nested holder mirrors one group of
 * the generated R class and copies its values under the same names, so a lookup such as
 * AppResources.string.btn_yes gives the same id that the app's R holds. Nothing here is computed:
 * every field is read from R when its holder class is first initialized, and the private
 * constructors keep every holder from being instantiated. Any resource that dac_core reaches
 * through this class must exist in the app's resources and have a field here, or the code will not
 * compile.
 */
package com.valvanix.dac_core;

import com.valvanix.scandroid.pro.R;

// Maps dac_core's resource names to the app's generated R (one resource table, package com.valvanix.scandroid.pro).
public final class AppResources {

    private AppResources() {
    }

    /**
     * Names match R.string one to one. When adding an entry, keep the same name on both sides so
     * the two lookups stay interchangeable.
     */
    public static final class string {
        public static final int btn_no = R.string.btn_no;
        public static final int btn_yes = R.string.btn_yes;
        public static final int email_support_valvanix = R.string.email_support_valvanix;
        public static final int info_default_require_permissions_explanation = R.string.info_default_require_permissions_explanation;
        public static final int info_help_translate = R.string.info_help_translate;
        public static final int intent_send_email_via = R.string.intent_send_email_via;
        public static final int navigation_drawer_close = R.string.navigation_drawer_close;
        public static final int navigation_drawer_open = R.string.navigation_drawer_open;
        public static final int privacy_policy_url = R.string.privacy_policy_url;
        public static final int warn_app_for_intent_not_found = R.string.warn_app_for_intent_not_found;

        private string() {
        }
    }

    public static final class id {
        public static final int about_content_frame = R.id.about_content_frame;
        public static final int spinner_input = R.id.spinner_input;
        public static final int txt_input = R.id.txt_input;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_about = R.layout.activity_about;
        public static final int msgdialog_input = R.layout.msgdialog_input;
        public static final int msgdialog_input_multiple_choice = R.layout.msgdialog_input_multiple_choice;

        private layout() {
        }
    }

    public static final class xml {
        public static final int pref_about = R.xml.pref_about;

        private xml() {
        }
    }

    public static final class drawable {
        public static final int ic_delete_24dp_white = R.drawable.ic_delete_24dp_white;
        public static final int ic_info_outline_24 = R.drawable.ic_info_outline_24;
        public static final int ic_info_outline_24_white = R.drawable.ic_info_outline_24_white;
        public static final int ic_lock_24 = R.drawable.ic_lock_24;
        public static final int ic_lock_24_white = R.drawable.ic_lock_24_white;
        public static final int ic_mail_outline_24 = R.drawable.ic_mail_outline_24;
        public static final int ic_mail_outline_24_white = R.drawable.ic_mail_outline_24_white;
        public static final int ic_report_problem_24 = R.drawable.ic_report_problem_24;
        public static final int ic_report_problem_24_white = R.drawable.ic_report_problem_24_white;
        public static final int ic_shop_24 = R.drawable.ic_shop_24;
        public static final int ic_shop_24_white = R.drawable.ic_shop_24_white;
        public static final int ic_translate_24 = R.drawable.ic_translate_24;
        public static final int ic_translate_24_white = R.drawable.ic_translate_24_white;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int dac_default_list_swipe_action_margin = R.dimen.dac_default_list_swipe_action_margin;

        private dimen() {
        }
    }

    /**
     * The styleable values only work as a set: the array lists the attributes, and the ints are
     * positions within that array.
     */
    public static final class styleable {
        /**
         * This holds the same array object as R.styleable.FlowLayout, so obtainStyledAttributes
         * called with it returns values in that array's order.
         */
        public static final int[] FlowLayout = R.styleable.FlowLayout;
        /**
         * This is an index into the TypedArray that obtainStyledAttributes returns for the
         * FlowLayout array. It has no meaning when used with any other array.
         */
        public static final int FlowLayout_paddingH = R.styleable.FlowLayout_paddingH;
        public static final int FlowLayout_paddingV = R.styleable.FlowLayout_paddingV;

        private styleable() {
        }
    }
}
