/*
 * Wraps one private SharedPreferences file with typed getters and setters for app flags, counters
 * and saved choices, handed out through a lazily created shared instance. Each getter supplies its
 * own default when the key is missing. Unset boolean flags read false, except the two free flags,
 * the supported-PID-list flag and the demo-warning flag, which read true. Unset ints read 0 and
 * unset strings read as an empty string. Most setters write with apply, which returns before the
 * disk write, while the two Rus setters use commit, which writes synchronously.
 */
package com.obmeren.obd.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    /**
     * Created on the first getInstance call and reused afterwards; the Context given then is the
     * one kept.
     */
    private static Settings instance;

    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * Name of the preferences file that every accessor reads and writes, opened in private mode.
     */
    private final String SETTINGS_NAME = "SETTINGS_NAME";

    private final String MAIN_ACTIVITY_START_COUNTER = "MAIN_ACTIVITY_START_COUNTER";
    private final String IS_APP_RATED = "IS_APP_RATED";
    private final String IS_APP_BOUGHT = "IS_APP_BOUGHT";
    private final String IS_FREE_APP = "IS_FREE_APP";
    private final String RUS_IS_FREE_APP = "RUS_IS_FREE_APP";
    private final String RUS_PURCHASES_EMAIL = "RUS_PURCHASES_EMAIL";
    private final String IS_CAR_SUPPORTED_PID_LIST = "IS_CAR_SUPPORTED_PID_LIST";
    private final String SELECTED_PARAM_POSITIONS = "SELECTED_PARAM_POSITIONS";
    private final String SELECTED_PARAM_POSITIONS_FOR_CHART = "SELECTED_PARAM_POSITIONS_FOR_CHART";

    private final String IS_INTRO_SHOWED = "IS_INTRO_SHOWED";
    private final String SHOW_DEMO_MODE_WARNING = "SHOW_DEMO_MODE_WARNING";
    private final String INTERNAL_APP_RATING_BY_USER = "INTERNAL_APP_RATING_BY_USER";
    private final String COUNT_APP_CONNECTED = "COUNT_APP_CONNECTED";
    private final String STEP_WHEN_APP_RATED_INTERNALLY = "STEP_WHEN_APP_RATED_INTERNALLY";
    private final String QUESTIONNAIRE_FILLED = "QUESTIONNAIRE_FILLED";

    private final String SHOW_BANNER_COUNT = "SHOW_BANNER_COUNT";
    private final String QUESTIONNAIRE_BANNER_NEGATIVE_BTN_CLICKED = "QUESTIONNAIRE_BANNER_NEGATIVE_BTN_CLICKED";
    private final String FULL_APP_BANNER_NEGATIVE_BTN_CLICKED = "FULL_APP_BANNER_NEGATIVE_BTN_CLICKED";
    private final String RATE_APP_BANNER_NEGATIVE_BTN_CLICKED = "RATE_APP_BANNER_NEGATIVE_BTN_CLICKED";
    private final String UNLOCK_LIVE_DATA = "UNLOCK_LIVE_DATA";
    private final String UNLOCK_ADS = "UNLOCK_ADS";
    private final String UNLOCK_FREEZE_FRAME = "UNLOCK_FREEZE_FRAME";

    private final String IS_PRIVACY_POLICY_ACCEPTED = "IS_PRIVACY_POLICY_ACCEPTED";
    private static final String PREF_BRAND_KEY = "brand_pref";
    private static final String PREF_PROFILE_KEY = "profile_pref";
    private static final String STATE_SUPPORTED_PID_LIST_COMMAND_LIST_MIGRATION_POSITION = "STATE_SUPPORTED_PID_LIST_COMMAND_LIST_MIGRATION_POSITION";
    /**
     * Prefix only: the position or tag string is appended to it to form one key per position.
     */
    private static final String IS_COMMAND_LIST_MIGRATION_POSITION = "IS_COMMAND_LIST_MIGRATION_POSITION_";
    private static final String IS_COMMAND_LIST_MIGRATED = "IS_COMMAND_LIST_MIGRATED";
    private final String IS_YANDEX_ADS = "IS_YANDEX_ADS";

    private Settings(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Later calls return the same object and ignore their context argument.
     */
    public static Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    /**
     * Returns the new value, so a stored 4 is written and returned as 5; an unset counter starts
     * from 0, so the first call returns 1.
     */
    public int incrementMainActivityStartCounter() {
        int counter = getMainActivityStartCounter() + 1;
        sharedPreferences.edit().putInt(MAIN_ACTIVITY_START_COUNTER, counter).apply();
        return counter;
    }

    /**
     * Reading alone never creates the key; only the increment writes it.
     */
    public int getMainActivityStartCounter() {
        return sharedPreferences.getInt(MAIN_ACTIVITY_START_COUNTER, 0);
    }

    /**
     * The rated and bought flags are one-way, because their setters only store true.
     */
    public void setThatAppRated() {
        sharedPreferences.edit().putBoolean(IS_APP_RATED, true).apply();
    }

    public boolean isAppRated() {
        return sharedPreferences.getBoolean(IS_APP_RATED, false);
    }

    public void setThatAppBought() {
        sharedPreferences.edit().putBoolean(IS_APP_BOUGHT, true).apply();
    }

    public boolean isAppBought() {
        return sharedPreferences.getBoolean(IS_APP_BOUGHT, false);
    }

    /**
     * Stored apart from the Rus flag, and isFree combines the two, so storing true here does not
     * make isFree true while the Rus flag is false.
     */
    public void setIsAppFree(boolean isFree) {
        sharedPreferences.edit().putBoolean(IS_FREE_APP, isFree).apply();
    }

    /**
     * True only when both free flags are true; both default to true, so a fresh install reads as
     * free until either setter stores false.
     */
    public boolean isFree() {
        return sharedPreferences.getBoolean(IS_FREE_APP, true) && isRusFree();
    }

    public void setIsRusAppFree(boolean isRusFree) {
        sharedPreferences.edit().putBoolean(RUS_IS_FREE_APP, isRusFree).commit();
    }

    public boolean isRusFree() {
        return sharedPreferences.getBoolean(RUS_IS_FREE_APP, true);
    }

    public void setRusPurchasesEmail(String email) {
        // Stored verbatim; getRusPurchasesEmail returns the empty string until this runs.
        sharedPreferences.edit().putString(RUS_PURCHASES_EMAIL, email).commit();
    }

    public String getRusPurchasesEmail() {
        return sharedPreferences.getString(RUS_PURCHASES_EMAIL, "");
    }

    public void setCarSupportedPidList(boolean isCarSupportedPidList) {
        sharedPreferences.edit().putBoolean(IS_CAR_SUPPORTED_PID_LIST, isCarSupportedPidList).apply();
    }

    /**
     * Defaults to true, so the car is assumed to support the PID list until
     * setCarSupportedPidList(false) is stored.
     */
    public boolean isPidListSupportedByCar() {
        return sharedPreferences.getBoolean(IS_CAR_SUPPORTED_PID_LIST, true);
    }

    /**
     * Stored verbatim with no format check; reading it back before any write gives the empty
     * string.
     */
    public void setSelectedParamPositions(String value) {
        sharedPreferences.edit().putString(SELECTED_PARAM_POSITIONS, value).apply();
    }

    public String getSelectedParamPositions() {
        return sharedPreferences.getString(SELECTED_PARAM_POSITIONS, "");
    }

    public void setSelectedParamPositionsForChart(String value) {
        sharedPreferences.edit().putString(SELECTED_PARAM_POSITIONS_FOR_CHART, value).apply();
    }

    public String getSelectedParamPositionsForChart() {
        return sharedPreferences.getString(SELECTED_PARAM_POSITIONS_FOR_CHART, "");
    }

    public void setIntroShowed(boolean isShowed) {
        sharedPreferences.edit().putBoolean(IS_INTRO_SHOWED, isShowed).apply();
    }

    public boolean isIntroShowed() {
        return sharedPreferences.getBoolean(IS_INTRO_SHOWED, false);
    }

    public void setShowDemoModeWarning(boolean isShow) {
        sharedPreferences.edit().putBoolean(SHOW_DEMO_MODE_WARNING, isShow).apply();
    }

    /**
     * Defaults to true, so the warning shows until it is explicitly turned off.
     */
    public boolean isShowDemoModeWarning() {
        return sharedPreferences.getBoolean(SHOW_DEMO_MODE_WARNING, true);
    }

    /**
     * Stores the star count as given with no range check; an unset rating also reads as 0, so a
     * stored 0 and no rating look the same.
     */
    public void setInternalAppRating(int stars) {
        sharedPreferences.edit().putInt(INTERNAL_APP_RATING_BY_USER, stars).apply();
    }

    public int getInternalAppRating() {
        return sharedPreferences.getInt(INTERNAL_APP_RATING_BY_USER, 0);
    }

    /**
     * Unlike incrementMainActivityStartCounter, this returns nothing; with an unset key the first
     * call stores 1.
     */
    public void incrementAppConnectedCount() {
        int count = getAppConnectedCount();
        sharedPreferences.edit().putInt(COUNT_APP_CONNECTED, ++count).apply();
    }

    public int getAppConnectedCount() {
        return sharedPreferences.getInt(COUNT_APP_CONNECTED, 0);
    }

    /**
     * The step is stored verbatim; getStepWhenAppRatedInternally reads 0 both when nothing is
     * stored and when 0 was stored.
     */
    public void setStepWhenAppRatedInternally(int step) {
        sharedPreferences.edit().putInt(STEP_WHEN_APP_RATED_INTERNALLY, step).apply();
    }

    public int getStepWhenAppRatedInternally() {
        return sharedPreferences.getInt(STEP_WHEN_APP_RATED_INTERNALLY, 0);
    }

    public void setQuestionnaireFilled() {
        sharedPreferences.edit().putBoolean(QUESTIONNAIRE_FILLED, true).apply();
    }

    public boolean isQuestionnaireFilled() {
        return sharedPreferences.getBoolean(QUESTIONNAIRE_FILLED, false);
    }

    /**
     * The unlock setters only ever write true, so none of these methods can relock a feature.
     */
    public void setLiveDataUnlocked() {
        sharedPreferences.edit().putBoolean(UNLOCK_LIVE_DATA, true).apply();
    }

    public boolean isLiveDataUnlocked() {
        return sharedPreferences.getBoolean(UNLOCK_LIVE_DATA, false);
    }

    public void setAdsRemoved() {
        sharedPreferences.edit().putBoolean(UNLOCK_ADS, true).apply();
    }

    public boolean isAdsRemoved() {
        return sharedPreferences.getBoolean(UNLOCK_ADS, false);
    }

    public void setFreezeFrameUnlocked() {
        sharedPreferences.edit().putBoolean(UNLOCK_FREEZE_FRAME, true).apply();
    }

    public boolean isFreezeFrameUnlocked() {
        return sharedPreferences.getBoolean(UNLOCK_FREEZE_FRAME, false);
    }

    /**
     * Reads the current count and stores it plus one, with a missing key counting as 0.
     */
    public void incrementShowBannerCount() {
        int count = getShowBannerCount();
        sharedPreferences.edit().putInt(SHOW_BANNER_COUNT, ++count).apply();
    }

    public int getShowBannerCount() {
        return sharedPreferences.getInt(SHOW_BANNER_COUNT, 0);
    }

    /**
     * Stores the caller's count as is, so incrementing is the caller's job, unlike the banner show
     * counter.
     */
    public void setQuestionBannerNegativeBtnClickedCount(int count) {
        sharedPreferences.edit().putInt(QUESTIONNAIRE_BANNER_NEGATIVE_BTN_CLICKED, count).apply();
    }

    public int getQuestionBannerNegativeBtnClickedCount() {
        return sharedPreferences.getInt(QUESTIONNAIRE_BANNER_NEGATIVE_BTN_CLICKED, 0);
    }

    public void setFullAppBannerNegativeBtnClickedCount(int count) {
        sharedPreferences.edit().putInt(FULL_APP_BANNER_NEGATIVE_BTN_CLICKED, count).apply();
    }

    public int getFullAppBannerNegativeBtnClickedCount() {
        return sharedPreferences.getInt(FULL_APP_BANNER_NEGATIVE_BTN_CLICKED, 0);
    }

    public void setRateAppBannerNegativeBtnClickedCount(int count) {
        sharedPreferences.edit().putInt(RATE_APP_BANNER_NEGATIVE_BTN_CLICKED, count).apply();
    }

    public int getRateAppBannerNegativeBtnClickedCount() {
        return sharedPreferences.getInt(RATE_APP_BANNER_NEGATIVE_BTN_CLICKED, 0);
    }

    /**
     * One-way like the unlock flags, because only true is ever written.
     */
    public void setPrivacyPolicyAccepted() {
        sharedPreferences.edit().putBoolean(IS_PRIVACY_POLICY_ACCEPTED, true).apply();
    }

    public boolean isPrivacyPolicyAccepted() {
        return sharedPreferences.getBoolean(IS_PRIVACY_POLICY_ACCEPTED, false);
    }

    public void setBrand(String brandPref) {
        sharedPreferences.edit().putString(PREF_BRAND_KEY, brandPref).apply();
    }

    public String getBrand() {
        return sharedPreferences.getString(PREF_BRAND_KEY, "");
    }

    public void setProfile(String profilePref) {
        sharedPreferences.edit().putString(PREF_PROFILE_KEY, profilePref).apply();
    }

    public String getProfile() {
        return sharedPreferences.getString(PREF_PROFILE_KEY, "");
    }

    /**
     * Looks up the prefixed key, so position "3" reads IS_COMMAND_LIST_MIGRATION_POSITION_3, and
     * returns false when that position was never marked.
     */
    public boolean isCommandListMigrationPosition(String position) {
        return sharedPreferences.getBoolean(IS_COMMAND_LIST_MIGRATION_POSITION.concat(position), false);
    }

    /**
     * The tag is appended to the same prefix, so setCommandListMigrationPosition(true, "3") is
     * what makes isCommandListMigrationPosition("3") return true.
     */
    public void setCommandListMigrationPosition(boolean isMigrated, String tag) {
        sharedPreferences.edit().putBoolean(IS_COMMAND_LIST_MIGRATION_POSITION.concat(tag), isMigrated).apply();
    }

    public boolean isStatePidListSupportedByCarForCommandListMigrationPosition() {
        return sharedPreferences.getBoolean(STATE_SUPPORTED_PID_LIST_COMMAND_LIST_MIGRATION_POSITION, false);
    }

    /**
     * A single flag, stored apart from the per-position keys above.
     */
    public void setStatePidListSupportedByCarForCommandListMigrationPosition(boolean isMigrated) {
        sharedPreferences.edit().putBoolean(STATE_SUPPORTED_PID_LIST_COMMAND_LIST_MIGRATION_POSITION, isMigrated).apply();
    }

    /**
     * Overall migration flag, independent of the per-position flags and false until set.
     */
    public boolean isCommandListMigrated() {
        return sharedPreferences.getBoolean(IS_COMMAND_LIST_MIGRATED, false);
    }

    public void setCommandListMigrated(boolean isMigrated) {
        sharedPreferences.edit().putBoolean(IS_COMMAND_LIST_MIGRATED, isMigrated).apply();
    }

    public void setIsYandexAds(boolean isYandex) {
        sharedPreferences.edit().putBoolean(IS_YANDEX_ADS, isYandex).apply();
    }

    /**
     * Reads false until setIsYandexAds(true) is stored.
     */
    public boolean isYandexAds() {
        return sharedPreferences.getBoolean(IS_YANDEX_ADS, false);
    }
}
