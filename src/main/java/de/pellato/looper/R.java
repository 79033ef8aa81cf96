package de.pellato.looper;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 */

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int supported_locales=0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f060039;
  }

  public static final class drawable {
    private drawable() {}

    public static int claim=0x7f080057;

    public static int ic_brightness_alert=0x7f080058;

    public static int ic_fit_width=0x7f08005f;

    public static int ic_flare=0x7f080060;

    public static int ic_heart_smile=0x7f080061;

    public static int ic_instant_mix=0x7f080062;

    public static int ic_launcher_foreground=0x7f080063;

    public static int ic_queue_music=0x7f080064;

    public static int ic_ring=0x7f080065;

    public static int spinner_ring=0x7f080073;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_round=0x7f0d0001;
  }

  public static final class plurals {
    private plurals() {}

    public static int delete_tracks_body=0x7f0e0000;

    public static int delete_tracks_title=0x7f0e0001;

    public static int selection_count=0x7f0e0002;

    public static int track_loop_count=0x7f0e0003;
  }

  public static final class raw {
    private raw() {}

    public static int whatsnew=0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int about_body_about=0x7f10001b;

    public static int about_body_bugs=0x7f10001c;

    public static int about_body_support=0x7f10001d;

    public static int about_body_website=0x7f10001e;

    public static int about_body_whats_new=0x7f10001f;

    public static int about_copyright=0x7f100020;

    public static int about_license_body=0x7f100021;

    public static int about_section_about=0x7f100022;

    public static int about_section_bugs=0x7f100023;

    public static int about_section_license=0x7f100024;

    public static int about_section_support=0x7f100025;

    public static int about_section_website=0x7f100026;

    public static int about_section_whats_new=0x7f100027;

    public static int about_version=0x7f100028;

    public static int about_version_clipboard=0x7f100029;

    public static int about_whats_new_action=0x7f10002a;

    public static int action_back=0x7f10002b;

    public static int action_cancel=0x7f10002c;

    public static int action_clear=0x7f10002d;

    public static int action_close=0x7f10002e;

    public static int action_delete=0x7f10002f;

    public static int action_done=0x7f100030;

    public static int action_got_it=0x7f100031;

    public static int action_merge=0x7f100032;

    public static int action_rename=0x7f100033;

    public static int action_save=0x7f100034;

    public static int action_set=0x7f100035;

    public static int action_split=0x7f100036;

    public static int app_name=0x7f10003a;

    public static int app_tagline=0x7f10003b;

    public static int arrange_add_step=0x7f10003c;

    public static int arrange_deleted_loop=0x7f10003d;

    public static int arrange_empty=0x7f10003e;

    public static int arrange_enabled=0x7f10003f;

    public static int arrange_repeat_count=0x7f100040;

    public static int arrange_repeat_whole=0x7f100041;

    public static int arrange_title=0x7f100042;

    public static int audio_boost_value=0x7f100043;

    public static int audio_intro=0x7f100044;

    public static int audio_loudness_desc=0x7f100045;

    public static int audio_loudness_name=0x7f100046;

    public static int audio_normalize_label=0x7f100047;

    public static int audio_peak_desc=0x7f100048;

    public static int audio_peak_name=0x7f100049;

    public static int audio_status_at_target=0x7f10004a;

    public static int audio_status_boosting=0x7f10004b;

    public static int audio_status_off=0x7f10004c;

    public static int audio_status_peak_no_headroom=0x7f10004d;

    public static int backup_exported=0x7f10004e;

    public static int backup_failed=0x7f10004f;

    public static int backup_restored=0x7f100050;

    public static int backup_row_subtitle=0x7f100051;

    public static int backup_row_title=0x7f100052;

    public static int bpm_value=0x7f100053;

    public static int button_decrement=0x7f100054;

    public static int button_increment=0x7f100055;

    public static int cd_arrange=0x7f10005d;

    public static int cd_cancel_selection=0x7f10005e;

    public static int cd_delete_selected=0x7f10005f;

    public static int cd_move_down=0x7f100060;

    public static int cd_move_up=0x7f100061;

    public static int cd_not_selected=0x7f100062;

    public static int cd_open_menu=0x7f100063;

    public static int cd_remove_step=0x7f100064;

    public static int cd_save_loop=0x7f100065;

    public static int cd_screen_kept_on=0x7f100066;

    public static int cd_selected=0x7f100067;

    public static int cd_track_options=0x7f100068;

    public static int chip_auto=0x7f100069;

    public static int chip_snap=0x7f10006a;

    public static int chip_tap=0x7f10006b;

    public static int chord_edit_bar=0x7f10006c;

    public static int chord_picker_title=0x7f10006d;

    public static int chord_quality=0x7f10006e;

    public static int chord_root=0x7f10006f;

    public static int chords_detect_apply=0x7f100070;

    public static int chords_detect_bass=0x7f100071;

    public static int chords_detect_bass_body=0x7f100072;

    public static int chords_detect_chords=0x7f100073;

    public static int chords_detect_chords_body=0x7f100074;

    public static int chords_detect_label=0x7f100075;

    public static int chords_detect_roots=0x7f100076;

    public static int chords_detect_roots_body=0x7f100077;

    public static int chords_edit_body=0x7f100078;

    public static int chords_edit_title=0x7f100079;

    public static int chords_overlay_body=0x7f10007a;

    public static int chords_overlay_title=0x7f10007b;

    public static int chords_persist_note=0x7f10007c;

    public static int chords_redetect=0x7f10007d;

    public static int chords_show_body=0x7f10007e;

    public static int chords_show_title=0x7f10007f;

    public static int click_pitch_high=0x7f100080;

    public static int click_pitch_label=0x7f100081;

    public static int click_pitch_low=0x7f100082;

    public static int click_pitch_mid=0x7f100083;

    public static int click_section_countin=0x7f100084;

    public static int click_section_general=0x7f100085;

    public static int click_through_body=0x7f100086;

    public static int click_through_title=0x7f100087;

    public static int click_volume_label=0x7f100088;

    public static int click_volume_muted=0x7f100089;

    public static int countin_bars=0x7f10008d;

    public static int countin_beats_per_bar=0x7f10008e;

    public static int countin_intro=0x7f10008f;

    public static int delete_track_body=0x7f100092;

    public static int delete_track_title=0x7f100093;

    public static int drawer_import=0x7f100094;

    public static int drawer_library=0x7f100095;

    public static int drawer_quick_help=0x7f100096;

    public static int drawer_support=0x7f100097;

    public static int error_cannot_open_file=0x7f100099;

    public static int error_decode_failed=0x7f10009a;

    public static int error_format=0x7f10009b;

    public static int error_unknown=0x7f10009c;

    public static int error_unreadable_file=0x7f10009d;

    public static int help_bass_body=0x7f1000a1;

    public static int help_bass_title=0x7f1000a2;

    public static int help_countin_body=0x7f1000a3;

    public static int help_countin_title=0x7f1000a4;

    public static int help_marker_body=0x7f1000a5;

    public static int help_marker_title=0x7f1000a6;

    public static int help_playhead_body=0x7f1000a7;

    public static int help_playhead_title=0x7f1000a8;

    public static int help_recall_loop_body=0x7f1000a9;

    public static int help_recall_loop_title=0x7f1000aa;

    public static int help_roots_body=0x7f1000ab;

    public static int help_roots_title=0x7f1000ac;

    public static int help_save_loop_body=0x7f1000ad;

    public static int help_save_loop_title=0x7f1000ae;

    public static int help_title=0x7f1000af;

    public static int help_zoom_body=0x7f1000b0;

    public static int help_zoom_title=0x7f1000b1;

    public static int hint_long_press_marker=0x7f1000b2;

    public static int keep_awake_body=0x7f1000b5;

    public static int keep_awake_title=0x7f1000b6;

    public static int language_system=0x7f1000b7;

    public static int library_formats=0x7f1000b8;

    public static int library_heading=0x7f1000b9;

    public static int library_intro=0x7f1000ba;

    public static int loop_default_name=0x7f1000bb;

    public static int loop_name_taken=0x7f1000bc;

    public static int loops_empty_hint=0x7f1000bd;

    public static int menu_double_tempo=0x7f100100;

    public static int menu_halve_tempo=0x7f100101;

    public static int normalize_off=0x7f100103;

    public static int options_tab_audio=0x7f100105;

    public static int options_tab_chords=0x7f100106;

    public static int options_tab_click=0x7f100107;

    public static int play_arrangement=0x7f100108;

    public static int play_counting_in=0x7f100109;

    public static int play_play=0x7f10010a;

    public static int play_stop=0x7f10010b;

    public static int quality_maj=0x7f10010c;

    public static int quality_maj7=0x7f10010d;

    public static int quality_min=0x7f10010e;

    public static int quality_min7=0x7f10010f;

    public static int quality_root=0x7f100110;

    public static int rename_loop_title=0x7f100113;

    public static int rename_track_title=0x7f100114;

    public static int restore_choose=0x7f100115;

    public static int restore_confirm_body=0x7f100116;

    public static int restore_confirm_title=0x7f100117;

    public static int restore_row_subtitle=0x7f100118;

    public static int restore_row_title=0x7f100119;

    public static int save_loop_title=0x7f10011a;

    public static int section_appearance=0x7f10011c;

    public static int section_backup=0x7f10011d;

    public static int section_general=0x7f10011e;

    public static int section_recent=0x7f10011f;

    public static int setting_edge_inset=0x7f100121;

    public static int setting_follow_playhead=0x7f100122;

    public static int setting_german_notes=0x7f100123;

    public static int setting_keep_screen_on=0x7f100124;

    public static int setting_language=0x7f100125;

    public static int setting_save_zoom=0x7f100126;

    public static int settings_tab_about=0x7f100127;

    public static int settings_tab_playback=0x7f100128;

    public static int settings_tab_system=0x7f100129;

    public static int settings_title=0x7f10012a;

    public static int speed_label=0x7f10012c;

    public static int speed_popup_label=0x7f10012d;

    public static int state_decoding=0x7f10012e;

    public static int support_easy_action=0x7f100133;

    public static int support_easy_note=0x7f100134;

    public static int support_easy_title=0x7f100135;

    public static int support_generous_action=0x7f100136;

    public static int support_generous_note=0x7f100137;

    public static int support_generous_title=0x7f100138;

    public static int support_intro=0x7f100139;

    public static int support_nerdy_action=0x7f10013a;

    public static int support_nerdy_note=0x7f10013b;

    public static int support_nerdy_title=0x7f10013c;

    public static int support_question=0x7f10013d;

    public static int support_title=0x7f10013e;

    public static int support_ways=0x7f10013f;

    public static int theme_dark=0x7f100143;

    public static int theme_light=0x7f100144;

    public static int theme_system=0x7f100145;

    public static int time_end=0x7f100146;

    public static int time_loop=0x7f100147;

    public static int time_start=0x7f100148;

    public static int toast_arrange_locked=0x7f100149;

    public static int toast_loop_limit=0x7f10014a;

    public static int toast_no_browser=0x7f10014b;

    public static int toast_version_copied=0x7f10014c;

    public static int untitled_track=0x7f10014f;

    public static int whats_new_changelog=0x7f100150;

    public static int whats_new_title=0x7f100151;
  }

  public static final class style {
    private style() {}

    public static int Theme_RubberRing=0x7f11010e;
  }
}
