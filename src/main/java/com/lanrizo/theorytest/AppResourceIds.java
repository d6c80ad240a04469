/*
 * Gives code one place to name the app's resources. Each field holds the int from the R field of
 * the same name, so nothing is looked up or computed here. The capitalised nested classes group
 * ids by the call that uses them, while the lower-case ones reuse R's own class names and repeat
 * several values found above them. No state is kept and no call order applies; these are plain
 * static final ints that are only read.
 */
package com.lanrizo.theorytest;

/**
 * Relays of the generated R ids, grouped by resource type.
 * A ColorRes name that is read through AppHelper.getThemeColor is a theme attribute;
 * one given to ContextCompat.getColor is a colour.
 */
public final class AppResourceIds {

    /**
     * View ids for findViewById on a view, fragment root or activity whose inflated layout
     * declares the matching android:id. The search returns the first match in the tree, or null
     * when there is none, so the caller must know which layout is showing. One id value is shared
     * by every layout that declares that name, which is why a single constant can serve many
     * screens.
     */
    public static final class IdRes {
        /**
         * Every constant in this file is a plain int, so the compiler accepts any of them wherever
         * an int is wanted. Keeping a value inside its group is the only thing that stops, say, a
         * layout id from reaching findViewById, where it simply finds nothing.
         */
        public static final int account_layout = R.id.account_layout;
        public static final int account_textview = R.id.account_textview;
        public static final int action_search = R.id.action_search;
        /**
         * alertTitle breaks the snake_case pattern because each field takes exactly the name of
         * the R field it copies. Renaming a resource in XML removes the old R field, so the
         * matching line here stops compiling until it is renamed too.
         */
        public static final int alertTitle = R.id.alertTitle;
        public static final int all_radiobutton = R.id.all_radiobutton;
        /**
         * For a switch found by analytics_switch or crash_reports_switch, an
         * OnCheckedChangeListener also fires when setChecked changes the state from code.
         * Restoring a saved value after the listener is attached therefore runs the listener as if
         * the user had tapped.
         */
        public static final int analytics_switch = R.id.analytics_switch;
        public static final int answer_imageview = R.id.answer_imageview;
        public static final int answer_square = R.id.answer_square;
        public static final int answer_textview = R.id.answer_textview;
        public static final int answered_once_textview = R.id.answered_once_textview;
        public static final int answered_twice_textview = R.id.answered_twice_textview;
        public static final int answers_container = R.id.answers_container;
        public static final int answers_content_textview = R.id.answers_content_textview;
        public static final int austrailia_radiobutton = R.id.austrailia_radiobutton;
        public static final int bands_layout = R.id.bands_layout;
        public static final int bottom_panel = R.id.bottom_panel;
        public static final int canada_radiobutton = R.id.canada_radiobutton;
        public static final int case_studies_info_item = R.id.case_studies_info_item;
        public static final int category_is_locked_imageview = R.id.category_is_locked_imageview;
        public static final int category_title_textview = R.id.category_title_textview;
        public static final int choose_english_accent_radiogroup = R.id.choose_english_accent_radiogroup;
        public static final int choose_personal_goal_radiogroup = R.id.choose_personal_goal_radiogroup;
        public static final int chosen_english_accent_textview = R.id.chosen_english_accent_textview;
        public static final int clear_all_flags_divider = R.id.clear_all_flags_divider;
        public static final int clear_all_flags_textview = R.id.clear_all_flags_textview;
        public static final int close_imageview = R.id.close_imageview;
        public static final int confirm_textview = R.id.confirm_textview;
        public static final int correct_radiobutton = R.id.correct_radiobutton;
        public static final int crash_reports_switch = R.id.crash_reports_switch;
        public static final int cross_imageview = R.id.cross_imageview;
        public static final int dont_ignore_any_radiobutton = R.id.dont_ignore_any_radiobutton;
        public static final int download_info_textview = R.id.download_info_textview;
        public static final int download_main_label_textview = R.id.download_main_label_textview;
        public static final int download_progressbar = R.id.download_progressbar;
        public static final int dvsa_explanation_cardview = R.id.dvsa_explanation_cardview;
        /**
         * A RadioGroup reports its checked child by one of these ids through
         * getCheckedRadioButtonId, which returns -1 when no button is checked. Code that maps the
         * result back onto these constants needs a branch for that case.
         */
        public static final int eight_times_radiobutton = R.id.eight_times_radiobutton;
        public static final int email_layout = R.id.email_layout;
        public static final int email_layout_divider = R.id.email_layout_divider;
        public static final int email_textview = R.id.email_textview;
        public static final int english_accent_linearlayout = R.id.english_accent_linearlayout;
        public static final int exit_button = R.id.exit_button;
        public static final int expanding_circle = R.id.expanding_circle;
        public static final int explanation_textview = R.id.explanation_textview;
        /**
         * A RecyclerView found by filtered_questions_recyclerview or search_results_recyclerview
         * shows no rows until it has both a LayoutManager and an adapter.
         */
        public static final int filtered_questions_recyclerview = R.id.filtered_questions_recyclerview;
        public static final int finish_date_actual_date_textview = R.id.finish_date_actual_date_textview;
        public static final int first_band_textview = R.id.first_band_textview;
        public static final int first_time_radiobutton = R.id.first_time_radiobutton;
        public static final int five_times_radiobutton = R.id.five_times_radiobutton;
        public static final int flag_button = R.id.flag_button;
        public static final int flagged_questions_icon_framelayout = R.id.flagged_questions_icon_framelayout;
        public static final int flagged_questions_icon_imageview = R.id.flagged_questions_icon_imageview;
        public static final int flagged_questions_name_textview = R.id.flagged_questions_name_textview;
        public static final int flagged_questions_number_textview = R.id.flagged_questions_number_textview;
        public static final int flagged_questions_outer_layout = R.id.flagged_questions_outer_layout;
        public static final int flagged_radiobutton = R.id.flagged_radiobutton;
        public static final int four_times_or_more_radiobutton = R.id.four_times_or_more_radiobutton;
        public static final int four_times_radiobutton = R.id.four_times_radiobutton;
        public static final int fourth_band_textview = R.id.fourth_band_textview;
        public static final int fscv_skip_button = R.id.fscv_skip_button;
        public static final int fscv_title = R.id.fscv_title;
        public static final int full_version_framelayout = R.id.full_version_framelayout;
        public static final int full_version_textview = R.id.full_version_textview;
        public static final int global_scrollview = R.id.global_scrollview;
        public static final int group_icon_framelayout = R.id.group_icon_framelayout;
        public static final int group_icon_imageview = R.id.group_icon_imageview;
        public static final int group_name_textview = R.id.group_name_textview;
        public static final int help_center_linearlayout = R.id.help_center_linearlayout;
        public static final int ignore_questions_textview = R.id.ignore_questions_textview;
        public static final int ignore_questions_title_textview = R.id.ignore_questions_title_textview;
        public static final int include_all_radiobutton = R.id.include_all_radiobutton;
        public static final int india_radiobutton = R.id.india_radiobutton;
        public static final int info_item = R.id.info_item;
        public static final int inner_part_of_progressbar = R.id.inner_part_of_progressbar;
        public static final int instagram_linearlayout = R.id.instagram_linearlayout;
        public static final int invite_friends_linearlayout = R.id.invite_friends_linearlayout;
        public static final int ireland_radiobutton = R.id.ireland_radiobutton;
        public static final int labeledlinearlayout = R.id.labeledlinearlayout;
        public static final int labeledrelativelayout = R.id.labeledrelativelayout;
        public static final int learning_curve_graph = R.id.learning_curve_graph;
        public static final int learning_curve_info_textview = R.id.learning_curve_info_textview;
        public static final int learning_curve_menu_item = R.id.learning_curve_menu_item;
        public static final int like_us_on_facebook_linearlayout = R.id.like_us_on_facebook_linearlayout;
        public static final int negate_textview = R.id.negate_textview;
        public static final int new_zealand_radiobutton = R.id.new_zealand_radiobutton;
        public static final int next_question_button = R.id.next_question_button;
        public static final int nine_times_radiobutton = R.id.nine_times_radiobutton;
        public static final int no_intelligent_algorithm_linearlayout = R.id.no_intelligent_algorithm_linearlayout;
        public static final int no_results_for_current_filter_textview = R.id.no_results_for_current_filter_textview;
        public static final int no_results_view = R.id.no_results_view;
        public static final int no_results_yet_textview = R.id.no_results_yet_textview;
        /**
         * number_of_questions_segmentedgroup, segmentedgroup and
         * type_of_questions_included_segmentedgroup are three distinct ids, so one layout can hold
         * all three and each is found on its own.
         */
        public static final int number_of_questions_segmentedgroup = R.id.number_of_questions_segmentedgroup;
        public static final int number_of_questions_textview = R.id.number_of_questions_textview;
        public static final int one_time_or_more_radiobutton = R.id.one_time_or_more_radiobutton;
        public static final int one_time_radiobutton = R.id.one_time_radiobutton;
        public static final int pass_mark_view = R.id.pass_mark_view;
        public static final int passed_failed_textview = R.id.passed_failed_textview;
        public static final int pause_timer_button = R.id.pause_timer_button;
        public static final int pdf_button = R.id.pdf_button;
        public static final int percent_of_correct_answers_textview = R.id.percent_of_correct_answers_textview;
        public static final int personal_goal_textview = R.id.personal_goal_textview;
        public static final int personal_trainer_inset = R.id.personal_trainer_inset;
        public static final int personal_trainer_introduction_textview = R.id.personal_trainer_introduction_textview;
        public static final int prevent_unnecessary_clicking_while_tutorial = R.id.prevent_unnecessary_clicking_while_tutorial;
        public static final int previous_question_button = R.id.previous_question_button;
        public static final int privacy_center_linearlayout = R.id.privacy_center_linearlayout;
        public static final int privacy_policy_layout = R.id.privacy_policy_layout;
        public static final int privacy_policy_webview = R.id.privacy_policy_webview;
        public static final int progress_textview = R.id.progress_textview;
        public static final int question_attempts_textview = R.id.question_attempts_textview;
        public static final int question_cardview = R.id.question_cardview;
        public static final int question_content_textview = R.id.question_content_textview;
        public static final int question_dvsa_explanation_textview = R.id.question_dvsa_explanation_textview;
        public static final int question_imageview = R.id.question_imageview;
        public static final int question_label_textview = R.id.question_label_textview;
        public static final int question_mark_button = R.id.question_mark_button;
        public static final int question_mark_textview = R.id.question_mark_textview;
        public static final int question_number_textview = R.id.question_number_textview;
        public static final int question_textview = R.id.question_textview;
        public static final int questions_count_progressbar = R.id.questions_count_progressbar;
        /**
         * A ViewPager keeps neighbouring pages attached as child views. A findViewById from the
         * activity for an id used inside each page can therefore return the copy in an off-screen
         * page, so search from the page's own root instead.
         */
        public static final int questions_viewpager = R.id.questions_viewpager;
        public static final int rate_linearlayout = R.id.rate_linearlayout;
        public static final int rate_textview = R.id.rate_textview;
        public static final int request_for_feedback = R.id.request_for_feedback;
        public static final int resend_verification_email_layout = R.id.resend_verification_email_layout;
        public static final int reset_statistics_textview = R.id.reset_statistics_textview;
        public static final int restore_purchases_textview = R.id.restore_purchases_textview;
        public static final int result_square = R.id.result_square;
        public static final int results_button = R.id.results_button;
        public static final int review_button = R.id.review_button;
        public static final int ring_progressbar = R.id.ring_progressbar;
        public static final int scenario_button = R.id.scenario_button;
        public static final int search_divider = R.id.search_divider;
        public static final int search_results_recyclerview = R.id.search_results_recyclerview;
        public static final int second_band_textview = R.id.second_band_textview;
        public static final int segmentedgroup = R.id.segmentedgroup;
        public static final int seven_times_radiobutton = R.id.seven_times_radiobutton;
        public static final int show_results_instantly_switch = R.id.show_results_instantly_switch;
        public static final int sign_in_layout = R.id.sign_in_layout;
        public static final int sign_in_layout_divider = R.id.sign_in_layout_divider;
        public static final int sign_out_divider = R.id.sign_out_divider;
        public static final int sign_out_layout = R.id.sign_out_layout;
        public static final int singapore_radiobutton = R.id.singapore_radiobutton;
        public static final int six_times_radiobutton = R.id.six_times_radiobutton;
        public static final int south_africa_radiobutton = R.id.south_africa_radiobutton;
        public static final int speech_rate_label_textview = R.id.speech_rate_label_textview;
        /**
         * A SeekBar found by speech_rate_seekbar reports progress as an int between its min and
         * max. Any fractional setting has to be scaled into that range when shown and back out of
         * it when read.
         */
        public static final int speech_rate_seekbar = R.id.speech_rate_seekbar;
        public static final int start_textview = R.id.start_textview;
        public static final int status_circle_imageview = R.id.status_circle_imageview;
        public static final int sync_info_textview = R.id.sync_info_textview;
        public static final int sync_now_layout = R.id.sync_now_layout;
        public static final int ten_radiobutton = R.id.ten_radiobutton;
        public static final int ten_times_radiobutton = R.id.ten_times_radiobutton;
        public static final int test_paused_textview = R.id.test_paused_textview;
        public static final int text_to_speech_status_textview = R.id.text_to_speech_status_textview;
        public static final int third_band_textview = R.id.third_band_textview;
        public static final int thirty_radiobutton = R.id.thirty_radiobutton;
        public static final int three_times_or_more_radiobutton = R.id.three_times_or_more_radiobutton;
        public static final int three_times_radiobutton = R.id.three_times_radiobutton;
        public static final int time_remaining_textview = R.id.time_remaining_textview;
        public static final int timer_textview = R.id.timer_textview;
        public static final int toolbar = R.id.toolbar;
        public static final int top_panel = R.id.top_panel;
        public static final int tutorial_linearlayout = R.id.tutorial_linearlayout;
        public static final int twenty_radiobutton = R.id.twenty_radiobutton;
        public static final int two_times_or_more_radiobutton = R.id.two_times_or_more_radiobutton;
        public static final int two_times_radiobutton = R.id.two_times_radiobutton;
        public static final int type_of_questions_included_segmentedgroup = R.id.type_of_questions_included_segmentedgroup;
        public static final int unattempted_radiobutton = R.id.unattempted_radiobutton;
        public static final int united_kingdom_radiobutton = R.id.united_kingdom_radiobutton;
        public static final int us_radiobutton = R.id.us_radiobutton;
        public static final int use_intelligent_algorithm_switch = R.id.use_intelligent_algorithm_switch;
        /**
         * An EditText found by user_id_edittext returns an Editable from getText that can be
         * empty, so the caller has to trim and check it before use.
         */
        public static final int user_id_edittext = R.id.user_id_edittext;
        public static final int user_layout = R.id.user_layout;
        public static final int user_layout_divider = R.id.user_layout_divider;
        public static final int user_textview = R.id.user_textview;
        public static final int view_our_other_apps_linearlayout = R.id.view_our_other_apps_linearlayout;
        public static final int voice_over_enabled_textview = R.id.voice_over_enabled_textview;
        public static final int voice_over_layout = R.id.voice_over_layout;
        public static final int voice_over_switch = R.id.voice_over_switch;
        public static final int what_questions_to_ignore_radiogroup = R.id.what_questions_to_ignore_radiogroup;
        public static final int wrong_radiobutton = R.id.wrong_radiobutton;
        /**
         * you_have_answered_textview is a view id, while StringRes.you_have_answered is a string
         * id. The names overlap but the ints differ in type, and handing the view id to getString
         * fails at run time.
         */
        public static final int you_have_answered_textview = R.id.you_have_answered_textview;
    }

    /**
     * Layout ids for setContentView or LayoutInflater.inflate. Inflating with a parent and
     * attachToRoot false applies the parent's layout params to the root without adding it, which a
     * RecyclerView adapter requires. An int from another group compiles here and fails only when
     * it is inflated.
     */
    public static final class LayoutRes {
        public static final int activity_account_status = R.layout.activity_account_status;
        public static final int activity_case_studies_questions = R.layout.activity_case_studies_questions;
        public static final int activity_learning_curve = R.layout.activity_learning_curve;
        public static final int activity_mock_test = R.layout.activity_mock_test;
        public static final int activity_personal_trainer = R.layout.activity_personal_trainer;
        public static final int activity_practice_settings = R.layout.activity_practice_settings;
        public static final int activity_privacy_policy_settings = R.layout.activity_privacy_policy_settings;
        public static final int activity_privacy_policy_text = R.layout.activity_privacy_policy_text;
        public static final int activity_questions = R.layout.activity_questions;
        public static final int activity_questions_review = R.layout.activity_questions_review;
        public static final int activity_results = R.layout.activity_results;
        public static final int activity_revise_search_results = R.layout.activity_revise_search_results;
        public static final int activity_user_id = R.layout.activity_user_id;
        public static final int activity_voice_over_settings = R.layout.activity_voice_over_settings;
        /**
         * Inflating any of these with a null parent drops the root element's layout_width and
         * layout_height, so the view is sized by whatever adds it, not by those attributes.
         */
        public static final int fragment_dialog_choose_english_accent = R.layout.fragment_dialog_choose_english_accent;
        public static final int fragment_dialog_choose_personal_goal = R.layout.fragment_dialog_choose_personal_goal;
        public static final int fragment_dialog_download_file = R.layout.fragment_dialog_download_file;
        public static final int fragment_overall_settings = R.layout.fragment_overall_settings;
        public static final int fragment_question_review = R.layout.fragment_question_review;
        public static final int fragment_revise_search_result = R.layout.fragment_revise_search_result;
        public static final int fragment_search_results = R.layout.fragment_search_results;
        public static final int fragment_start_personal_trainer = R.layout.fragment_start_personal_trainer;
        public static final int fragment_what_questions_to_include = R.layout.fragment_what_questions_to_include;
        public static final int fsc_title_with_skip_at_bottom = R.layout.fsc_title_with_skip_at_bottom;
        public static final int fsc_title_with_skip_at_top = R.layout.fsc_title_with_skip_at_top;
        public static final int header_request_for_feedback = R.layout.header_request_for_feedback;
        public static final int item_answer = R.layout.item_answer;
        /**
         * item_case_study_locked and item_case_study_unlocked, like the two
         * item_unlocked_*_progress_category layouts, are separate resources. An adapter that
         * inflates more than one of them needs a distinct view type for each, or a recycled row
         * built from one layout is rebound as the other.
         */
        public static final int item_case_study_locked = R.layout.item_case_study_locked;
        public static final int item_case_study_unlocked = R.layout.item_case_study_unlocked;
        public static final int item_divider = R.layout.item_divider;
        public static final int item_flagged_questions_container = R.layout.item_flagged_questions_container;
        public static final int item_locked_category = R.layout.item_locked_category;
        public static final int item_no_results_for_current_filter = R.layout.item_no_results_for_current_filter;
        public static final int item_request_for_feedback = R.layout.item_request_for_feedback;
        public static final int item_results_chart = R.layout.item_results_chart;
        public static final int item_results_divider = R.layout.item_results_divider;
        public static final int item_revised_question = R.layout.item_revised_question;
        public static final int item_search_result = R.layout.item_search_result;
        public static final int item_unlocked_full_progress_category = R.layout.item_unlocked_full_progress_category;
        public static final int item_unlocked_partial_progress_category = R.layout.item_unlocked_partial_progress_category;
        /**
         * A change made to item_answer does not reach pdf_item_answer, nor one to
         * pdf_item_question any other row layout; a change meant for both must be made in each
         * file.
         */
        public static final int pdf_item_answer = R.layout.pdf_item_answer;
        public static final int pdf_item_question = R.layout.pdf_item_question;
    }

    /**
     * String resource ids. Pass them as ids to getString, getText, setText(int) or Toast.makeText;
     * turning one into text with String.valueOf shows the number instead. getString(id, args)
     * fills format specifiers, and args beyond those the string uses are ignored.
     */
    public static final class StringRes {
        public static final int adi_mock_test_help_string = R.string.adi_mock_test_help_string;
        public static final int amazon_appstore_error = R.string.amazon_appstore_error;
        public static final int amazon_billing_not_supported = R.string.amazon_billing_not_supported;
        public static final int amazon_billing_waiting_for_response = R.string.amazon_billing_waiting_for_response;
        public static final int asking_for_opinion_confirmation = R.string.asking_for_opinion_confirmation;
        public static final int asking_for_opinion_negation = R.string.asking_for_opinion_negation;
        public static final int asking_for_opinion_question = R.string.asking_for_opinion_question;
        public static final int asking_to_give_feedback_confirmation = R.string.asking_to_give_feedback_confirmation;
        public static final int asking_to_give_feedback_negation = R.string.asking_to_give_feedback_negation;
        public static final int asking_to_give_feedback_question = R.string.asking_to_give_feedback_question;
        /**
         * asking_for_opinion_* and asking_to_give_feedback_* each have their own question,
         * confirmation and negation strings. asking_to_rate_* has one confirmation and one
         * negation shared by two question strings, so any dialog that pairs either rate question
         * with them shows the same button text.
         */
        public static final int asking_to_rate_confirmation = R.string.asking_to_rate_confirmation;
        public static final int asking_to_rate_negation = R.string.asking_to_rate_negation;
        public static final int asking_to_rate_on_amazon_question = R.string.asking_to_rate_on_amazon_question;
        public static final int asking_to_rate_on_google_play_question = R.string.asking_to_rate_on_google_play_question;
        public static final int billing_v3_not_supported = R.string.billing_v3_not_supported;
        public static final int clear_all_flags_dialog_string = R.string.clear_all_flags_dialog_string;
        public static final int database_updated = R.string.database_updated;
        public static final int default_mock_test_help_string = R.string.default_mock_test_help_string;
        public static final int facebook_error = R.string.facebook_error;
        public static final int facebook_link_sharing_not_supported = R.string.facebook_link_sharing_not_supported;
        public static final int failed = R.string.failed;
        public static final int fuller_version_is_installed_message = R.string.fuller_version_is_installed_message;
        public static final int fuller_version_is_installed_title = R.string.fuller_version_is_installed_title;
        public static final int google_play_error = R.string.google_play_error;
        public static final int install_google_play_app = R.string.install_google_play_app;
        public static final int internal_error = R.string.internal_error;
        public static final int mock_test_help_invest_in_full_version = R.string.mock_test_help_invest_in_full_version;
        public static final int no_sd_card_found_message = R.string.no_sd_card_found_message;
        public static final int no_sd_card_found_title = R.string.no_sd_card_found_title;
        public static final int not_enough_space_message = R.string.not_enough_space_message;
        public static final int not_enough_space_title = R.string.not_enough_space_title;
        public static final int on_exit_test_string = R.string.on_exit_test_string;
        public static final int open_highway_code_message = R.string.open_highway_code_message;
        public static final int passed = R.string.passed;
        public static final int pdf_header_in_title = R.string.pdf_header_in_title;
        public static final int privacy_center_new_privacy_settings_dialog_message = R.string.privacy_center_new_privacy_settings_dialog_message;
        public static final int privacy_center_new_privacy_settings_dialog_title = R.string.privacy_center_new_privacy_settings_dialog_title;
        public static final int question_number = R.string.question_number;
        public static final int report_a_problem_title = R.string.report_a_problem_title;
        public static final int reset_statistics_dialog_string = R.string.reset_statistics_dialog_string;
        public static final int results_request_string = R.string.results_request_string;
        public static final int share_invitation_link_with_your_friends = R.string.share_invitation_link_with_your_friends;
        public static final int sign_in_to_apt_amazon_account = R.string.sign_in_to_apt_amazon_account;
        public static final int sync_is_working_correctly = R.string.sync_is_working_correctly;
        public static final int sync_is_working_partially = R.string.sync_is_working_partially;
        public static final int timer_has_finished_string = R.string.timer_has_finished_string;
        public static final int voice_over_checking_for_the_presence_of_resources = R.string.voice_over_checking_for_the_presence_of_resources;
        public static final int voice_over_could_not_prepare = R.string.voice_over_could_not_prepare;
        public static final int voice_over_if_you_have_reading_difficulties = R.string.voice_over_if_you_have_reading_difficulties;
        public static final int voice_over_is_prepared = R.string.voice_over_is_prepared;
        public static final int voice_over_preparing = R.string.voice_over_preparing;
        public static final int voice_over_resources_are_not_found = R.string.voice_over_resources_are_not_found;
        /**
         * you_have_answered and question_number are string ids; if their text holds format
         * specifiers, getString without args returns it with the specifiers left in.
         */
        public static final int you_have_answered = R.string.you_have_answered;
        public static final int you_need_to_sign_in_to_get_link = R.string.you_need_to_sign_in_to_get_link;
        public static final int you_need_to_verify_your_email = R.string.you_need_to_verify_your_email;
        public static final int your_invitation_link_is_still_loading = R.string.your_invitation_link_is_still_loading;
    }

    /**
     * Theme style ids for Activity.setTheme. setTheme has to run before setContentView or any
     * other inflation, because views resolve theme attributes, including the attribute entries of
     * ColorRes and attr, when they are created. Switching theme afterwards needs the activity
     * recreated.
     */
    public static final class StyleRes {
        /**
         * Whether DarkTheme or the coloured themes inherit from BaseAppTheme is set in the style
         * XML. Nothing here ties the five together, and each is applied on its own by its id.
         */
        public static final int BaseAppTheme = R.style.BaseAppTheme;
        public static final int DarkTheme = R.style.DarkTheme;
        public static final int PinkAppTheme = R.style.PinkAppTheme;
        public static final int WhiteAppTheme = R.style.WhiteAppTheme;
        public static final int YellowAppTheme = R.style.YellowAppTheme;
    }

    /**
     * Drawable ids for ContextCompat.getDrawable or setImageResource. Drawables loaded from one id
     * share their constant state, so mutate() is needed before tinting one copy, or changing its
     * alpha, without changing the others.
     */
    public static final class DrawableRes {
        public static final int abc_btn_rating_star_off_mtrl_alpha = R.drawable.abc_btn_rating_star_off_mtrl_alpha;
        public static final int abc_btn_rating_star_on_mtrl_alpha = R.drawable.abc_btn_rating_star_on_mtrl_alpha;
        public static final int flagged_count_badge = R.drawable.flagged_count_badge;
        public static final int ic_coach = R.drawable.ic_coach;
        public static final int ic_cross_auxiliary = R.drawable.ic_cross_auxiliary;
        public static final int ic_tick = R.drawable.ic_tick;
        public static final int mock_test_graph_gradient = R.drawable.mock_test_graph_gradient;
        public static final int no_hpt_icon = R.drawable.no_hpt_icon;
    }

    /**
     * Dimension ids. getDimension returns a float already converted to pixels for the screen
     * density, getDimensionPixelSize rounds it to an int of at least 1 for any non-zero value, and
     * getDimensionPixelOffset truncates. Paint text sizes and stroke widths take pixels, so the
     * result must not be scaled by density again.
     */
    public static final class DimenRes {
        /**
         * graph_dash_effect_first_value and graph_dash_effect_second_value are two separate
         * dimensions. Each is read on its own and converted to pixels by the same density rules as
         * the rest of this group.
         */
        public static final int graph_dash_effect_first_value = R.dimen.graph_dash_effect_first_value;
        public static final int graph_dash_effect_second_value = R.dimen.graph_dash_effect_second_value;
        public static final int graph_horizontal_line_width = R.dimen.graph_horizontal_line_width;
        public static final int graph_main_line_width = R.dimen.graph_main_line_width;
        public static final int graph_text_indent = R.dimen.graph_text_indent;
        public static final int graph_text_size = R.dimen.graph_text_size;
        public static final int results_chart_auxiliary_distance = R.dimen.results_chart_auxiliary_distance;
        public static final int results_chart_line_width = R.dimen.results_chart_line_width;
        public static final int results_chart_text_size = R.dimen.results_chart_text_size;
        public static final int results_chart_thickness = R.dimen.results_chart_thickness;
        public static final int results_chart_width = R.dimen.results_chart_width;
    }

    /**
     * Theme attribute ids, which are not values: a value comes from resolving the attribute
     * against the current theme, for example with Theme.resolveAttribute into a TypedValue, and it
     * differs with the StyleRes theme applied. This colorAccent copies R.attr.colorAccent, while
     * ColorRes.colorAccent copies R.color.colorAccent; the names match, but the ints differ and go
     * to different calls.
     */
    public static final class AttrRes {
        public static final int colorAccent = R.attr.colorAccent;
    }

    /**
     * Ten of these fourteen entries copy R.attr values; cellSelectedColor, colorAccent,
     * compatibleGreenColor and compatibleRedColor copy R.color. Only the R type on the right of
     * each line tells them apart. An attribute handed to ContextCompat.getColor finds no colour
     * under that id and fails at run time.
     */
    public static final class ColorRes {
        public static final int cellBackground = R.attr.cellBackground;
        /**
         * This copies R.color.cellSelectedColor, while attr.cellSelectedColor copies
         * R.attr.cellSelectedColor. These are two resources that share a name but have different
         * ints, and a theme may give the attribute a value other than this colour.
         */
        public static final int cellSelectedColor = R.color.cellSelectedColor;
        public static final int cellTextColor = R.attr.cellTextColor;
        /**
         * Read as a colour, this ignores the theme: it returns the colour resource for the current
         * configuration even when the applied StyleRes theme sets a different accent through the
         * attribute.
         */
        public static final int colorAccent = R.color.colorAccent;
        /**
         * compatibleGreenColor and compatibleRedColor hold the same R.color values here, in
         * CompatColorRes and in the lower-case color class, so any of the three names reads the
         * same colour.
         */
        public static final int compatibleGreenColor = R.color.compatibleGreenColor;
        public static final int compatibleRedColor = R.color.compatibleRedColor;
        public static final int flagBarItemColor = R.attr.flagBarItemColor;
        public static final int headerTextColor = R.attr.headerTextColor;
        public static final int horizontalProgressBarColor = R.attr.horizontalProgressBarColor;
        public static final int mainBackground = R.attr.mainBackground;
        public static final int mockGraphLineColor = R.attr.mockGraphLineColor;
        public static final int navBarTintColor = R.attr.navBarTintColor;
        public static final int practiceImageColor = R.attr.practiceImageColor;
        public static final int practiceImageSelectedColor = R.attr.practiceImageSelectedColor;
    }

    /**
     * Every entry here is an R.color value, so each can go straight to ContextCompat.getColor; in
     * ColorRes that holds for only four of fourteen.
     */
    public static final class CompatColorRes {
        public static final int compatibleGreenColor = R.color.compatibleGreenColor;
        public static final int compatibleRedColor = R.color.compatibleRedColor;
    }

    /**
     * The lower-case classes from here on share their names with R's own nested classes. Of these
     * eleven ids, only choose_answers_textview is absent from IdRes. The other ten hold exactly
     * the IdRes values of the same names, so either path finds the same view.
     */
    public static final class id {
        public static final int answer_imageview = R.id.answer_imageview;
        public static final int answer_square = R.id.answer_square;
        public static final int answer_textview = R.id.answer_textview;
        public static final int answers_container = R.id.answers_container;
        public static final int choose_answers_textview = R.id.choose_answers_textview;
        public static final int dvsa_explanation_cardview = R.id.dvsa_explanation_cardview;
        public static final int global_scrollview = R.id.global_scrollview;
        public static final int labeledlinearlayout = R.id.labeledlinearlayout;
        public static final int question_content_textview = R.id.question_content_textview;
        public static final int question_dvsa_explanation_textview = R.id.question_dvsa_explanation_textview;
        public static final int question_imageview = R.id.question_imageview;
    }

    /**
     * fragment_question_extended appears only here. item_answer and item_divider repeat LayoutRes
     * values, so inflating through either name loads the same file.
     */
    public static final class layout {
        public static final int fragment_question_extended = R.layout.fragment_question_extended;
        public static final int item_answer = R.layout.item_answer;
        public static final int item_divider = R.layout.item_divider;
    }

    /**
     * deselect_some_answers is in this class only; StringRes has no entry for it.
     */
    public static final class string {
        public static final int deselect_some_answers = R.string.deselect_some_answers;
    }

    /**
     * Six of these eight appear only here, while ic_cross_auxiliary and ic_tick repeat
     * DrawableRes. A loaded drawable that implements Animatable stays still until start() is
     * called on it.
     */
    public static final class drawable {
        public static final int avd_cross_first_line = R.drawable.avd_cross_first_line;
        public static final int avd_cross_second_line = R.drawable.avd_cross_second_line;
        public static final int avd_filling_square = R.drawable.avd_filling_square;
        public static final int avd_slow_tick = R.drawable.avd_slow_tick;
        public static final int avd_tick = R.drawable.avd_tick;
        public static final int filling_square_vector = R.drawable.filling_square_vector;
        public static final int ic_cross_auxiliary = R.drawable.ic_cross_auxiliary;
        public static final int ic_tick = R.drawable.ic_tick;
    }

    /**
     * All four are theme attributes to resolve against the current theme. cellBackground and
     * cellTextColor hold the same ints as their ColorRes namesakes; cellSelectedColor does not, as
     * noted in ColorRes. selectableItemBackground resolves to a drawable reference, so it is read
     * through the TypedValue's resourceId and loaded as a drawable, not as a colour.
     */
    public static final class attr {
        public static final int cellBackground = R.attr.cellBackground;
        public static final int cellSelectedColor = R.attr.cellSelectedColor;
        public static final int cellTextColor = R.attr.cellTextColor;
        public static final int selectableItemBackground = R.attr.selectableItemBackground;
    }

    /**
     * This is a third copy of the two R.color values, after ColorRes and CompatColorRes. All three
     * read the same int, so changing the colour resource updates every path at once.
     */
    public static final class color {
        public static final int compatibleGreenColor = R.color.compatibleGreenColor;
        public static final int compatibleRedColor = R.color.compatibleRedColor;
    }
}
