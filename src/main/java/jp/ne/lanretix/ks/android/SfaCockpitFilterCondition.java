package jp.ne.lanretix.ks.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import app.event.ProgressDialog;

import app.form.LoginSession;
import app.form.XmlParser;

import page.PageInfo;

import app.xml.ProjectListParser;

public class SfaCockpitFilterCondition extends Activity {
    // состояние логина в запущенном Activity
    public static LoginSession    session   = null;
    
    // частная часть конфигурации
    public static PageInfo  appConfig = null;

    // обработчик закачки отчета
    public ReportLoadTask    loadTask       = null;
    // обработчик обработки отчета
    public FilterController filterController = null;

    /**
     * показать сообщение загрузки во время закачки отчета.
     * 
     */
    @SuppressLint("StaticFieldLeak")
    public class ReportLoadTask extends AsyncTask<String, Integer, Integer> {
        /** 
         *  родительский контекст активности
         */
        public Activity  activity = null;
        // url загрузки
        public String    url      = "";
        // состояние запущенного прогресс-диалога
        public ProgressDialog  progressDialog = null;
        // показывать всплывающее сообщение после загрузки
        public boolean          popupAlert     = true; 

        /**
         * конструктор.
         * @param activity 父コンテキストのアクティビティ
         * @param url      ссылка на закачку
         */
        public ReportLoadTask(Activity activity, String url) {
            this.activity = activity;
            this.url      = url;
        }

        @Override
        public Integer doInBackground(String... string) {
            // The stream may be null when the fetch fails. It is handed to readFilterData anyway,
            // which turns null into result -1.
            InputStream inStream = session
                           .fetchStreamWithRetry(activity, appConfig, url, null, 3);
            // -1 is returned when there is no controller, and handleResult shows it as a system
            // error.
            int resultId =  -1;
            if (filterController != null) {
                resultId = filterController.readFilterData(inStream);
            }
            // appConfig is static and outlives this activity, so it is reset after every fetch,
            // whatever the outcome.
            appConfig.disconnect();
            return resultId;
        }

        // процедура, когда загрузка выполнена
        @Override
        public void onPostExecute(Integer resultId) {
            // popupAlert is false only after onCancelled. A cancelled load therefore neither shows
            // the screen nor dismisses the dialog a second time.
            if (popupAlert) {
                if (filterController != null) {
                    // handleResult returns false when it has already shown an error page or logged
                    // out. In that case the filter screen must not be built.
                    if (filterController.handleResult(resultId)) {
                        filterController.showFilterScreen();
                    };
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
        
        // процедура отмены загрузки
        @Override
        public void onCancelled() {
            // Setting popupAlert here keeps onPostExecute from building the screen if it still
            // runs after a cancel.
            popupAlert = false;
            
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        /**
         * процедура выполняется до запуска процедуры "doInBackground".
         * настраивает параметры сообщения о загрузке.
         * 
         */
        @Override
        public void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
            // for the whole fetch.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getText(R.string.msg_nowloading).toString());
            progressDialog.show();
        }
    }

    /**
     * класс реализации фильтра отображения.
     * 
     */
    public class FilterController {
        // родительский контекст активности
        public Activity  activity = null;
        // URL отчета
        public String reportUrl = "";
        // сообщение об ошибке
        public String    message          = "";
        
        // начальный год
        public int startYear  = 0;
        // начальный месяц
        public int startMonth = 0;
        // начальный день
        public int startDay   = 0;
        // конечный год
        public int endYear   = 0;
        // конечный месяц
        public int endMonth  = 0;
        // конечный день
        public int endDay    = 0;
        // настройки фильтра
        public ProjectListParser filterData   = null;
        // настройки по умолчанию для даты
        public String savedDateRange = "";
        // сохраненный ID фильтра владельца
        public HashMap<Integer,String>   ownerIdByPosition = null;
        // состояние готовности
        public boolean   ready = true;
        
        // строка, веденная при отсутствии данных
        public String notSpecifiedText = getResources().getText(R.string.sfa_cockpit_fc_notspecify).toString();

        /**
         * конструктор.
         * 
         * 正常にレポートロードを終了させるための戻り値をセットします。
         * @param activity 起動元オブジェクト
         * 
         */
        public FilterController(Activity activity) {

            // This constructor runs from the Activity's onCreate. The activity field is the same
            // Activity as the outer instance.
            this.activity = activity;
            
            // результат по умолчанию
            Intent resultLoad = new Intent();
            // This default result is returned when the user leaves without pressing Set or Reset,
            // for example with BACK or the back button. The caller then gets RESULT_CANCELED
            // together with the current session.
            resultLoad.putExtra("LogoutFlag", false);
            resultLoad.putExtra("ErrorMsg", "");
            resultLoad.putExtra("LibCommon", session);

            activity.setResult(Activity.RESULT_CANCELED, resultLoad);
            
        }
        
        /**
         * процедура вызывает отчет.
         * 
         * 
         */
        public final void loadReport() {
            // ready blocks a second load while one is in progress. It becomes true again only at
            // the end of showFilterScreen, so a load that ends in an error page or logout leaves
            // it false.
            if (ready) {
                ready = false;

                if (session.isLoggedOut(activity) != 0) {
                    logoutWithMessage("");
                } else {
                    // Any running task is cancelled before a new one starts, so only the newest
                    // load can reach onPostExecute.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = null;
                    reportUrl = session.buildUrl(activity
                            .getText(R.string.url_sfa_report_filter).toString());
                    loadTask = new ReportLoadTask(activity, reportUrl);
                    loadTask.execute();
                }
            }
        }

        /**
         * получение параметров фильтра.
         * 
         * @param  key ключ хранения данных
         */
        public final String readPreference(String key) {
            return session.getPreference(activity, "sfa_cockpit_filter", key);
        }
        
        /**
         * проверка, содержится ли ID владельца в списке.
         * 
         * @param checkId проверяемое значение ID
         */
        public final boolean containsOwnerId(String checkId){
            boolean ret = false;
            
            if(ownerIdByPosition != null){
                // This relies on the map keys being exactly 0..size-1. populateOwnerSpinner
                // assigns them in that way, and a gap would make get(i) return null.
                for(int i=0; i<ownerIdByPosition.size(); i++){
                    if(ownerIdByPosition.get(i).equals(checkId)){
                        ret = true;
                        break;
                    }
                }
            }
            
            return ret;
        }
        
        /**
         * процедура при разлогировании.
         * 
         * @param operate_msg сообщение для пользователя
         */
        public final void logoutWithMessage(String operate_msg) {
            // очистка данных сессии
            if (session == null) {
                LoginSession.setLogoutResult(activity, null, operate_msg);
                return;
            }
            session.clearAllSessionData(activity);
            // настройка сообщения
            session.setLogoutResult(activity, session , operate_msg);
        }
        
        /**
         * настройка кнопки [BACK].
         */
        public final void setupBackButton() {
            Button cancelBtn = (Button) activity.findViewById(R.id.button_back);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                // процедура при нажатии кнопки
                public void onClick(View v) {
                    finish();
                }
            });
        }
        
        /**
         * настройка спиннера проектов.
         * @param projectId ID выбранного проекта
         * @return  выбранная позиция 
         */
        public final int setupProjectSpinner(String projectId) {
        	// спиннер проектов
            Spinner projectSpinner = (Spinner) findViewById(R.id.sfa_cockpit_fc_project);

            // выбор строки
            projectSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // This flag skips the first onItemSelected, which fires when the adapter
                        // and the saved selection are applied. Without it, the owner list that
                        // setupOwnerSpinner built with the saved owner would be rebuilt straight
                        // away with no owner selected.
                        public boolean    noSelection = true;
                        
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int position, long id) {
                            // отбросить первое изначально установленное значение
                            if (noSelection) {
                                noSelection = false;
                            // после выбора строки
                            } else {
                                // A project the user picks rebuilds the owner list with nothing
                                // preselected. Position 0 is "not specified".
                                populateOwnerSpinner(position, "");
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            // Spinner position 0 is always the "not specified" entry, so project k (0-based) sits
            // at position k+1.
            ArrayAdapter<CharSequence> projectSpinnerAdapter = new ArrayAdapter<CharSequence>(
                    activity, android.R.layout.simple_spinner_item);
            projectSpinnerAdapter
                    .setDropDownViewResource(R.layout.common_dropdown_item);

            // установка списка проектов, начиная с "не указано"
            projectSpinnerAdapter.add(notSpecifiedText);
            int projectCount = filterData.getProjectCount();
            int selectProjectPosition = 0;    // по умолчанию "не указано"
            
            // Projects are added in ascending getOrder() value, 0..count-1. An order value outside
            // that range is never matched, so that project is not added.
            for(int i=0; i<projectCount; i++){
                // получить данные проектов с указанием порядка следования
                ProjectListParser.ProjectEntry project = projectWithOrder(i);
                // если данные есть
                if (project != null) {
                    // выбранный проект
                    if (project.getInfo().getUserId().equals(projectId)) {
                        // выбранная позиция в поле списка
                        selectProjectPosition = i + 1 ;
                    }
                    // наименование проекта
                    projectSpinnerAdapter.add(project.getInfo().getName());
                }
            }

            // применение данных в наименовании проектов
            projectSpinner.setAdapter(projectSpinnerAdapter);

            // Set selected item
            projectSpinner.setSelection(selectProjectPosition);
            
            return selectProjectPosition;
        }
        
        /**
         * Установить даты и временной период.
         * 
         * @param from   начальная дата выбора
         * @param to     конечная дата выбора
         */
        public final void setupDateFields(String from, String to) {
            // кнопка с диапазоном дат
            // (1) начальная дата
            Button fromDateBtn = (Button) activity
                    .findViewById(R.id.sfa_cockpit_fc_start);
            // Dates arrive as yyyyMMdd digits, the same layout setupSetButton saves. An empty
            // string means no date, and the fields then fall back to savedDateRange.
            if (from.equals("")) {
                // сброс
                resetStartDate();

            } else {
                // установка даты
                startYear  = Integer.parseInt(from.substring(0, 4)); // год
                startMonth = Integer.parseInt(from.substring(4, 6)); // месяц
                startDay   = Integer.parseInt(from.substring(6, 8)); // день
                fromDateBtn.setText(String.format(Locale.getDefault(),
                        "%04d/%02d/%02d", startYear, startMonth, startDay));
            }

            fromDateBtn.setOnClickListener(new View.OnClickListener() {
                // установка диалогового окна выбора периода
                public void onClick(View v) {
                    // setup the DatePickerDialog
                    new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year,
                                int monthOfYear, int dayOfMonth) {
                            startYear  = year; // год
                            // DatePicker months are 0-based. The stored month is 1-based, so +1
                            // here and -1 when the dialog is reopened.
                            startMonth = monthOfYear + 1; // месяц
                            startDay   = dayOfMonth; // день
                            // применение даты
                            ((Button) activity
                                    .findViewById(R.id.sfa_cockpit_fc_start))
                                    .setText(String.format(
                                            Locale.getDefault(),
                                            "%04d/%02d/%02d", startYear, startMonth,
                                            startDay));
                            // если конечная дата указана и раньше начальной,
                        	// то она приводится к начальной дате
                            updateEndDate();
                        }
                    }, // передача в отображение инициализации значений даты
                            startYear, // year
                            // начальный месяц
                            startMonth - 1, // monthOfYear
							// начальный день
                            startDay) // day
                            .show(); // выполнить диалоговое окно
                }
            });

            // (2) конечная дата
            Button toDateBtn = (Button) activity
                    .findViewById(R.id.sfa_cockpit_fc_end);
            if (to.equals("")) {
                // сброс
                resetEndDate();

            } else {
                // установка даты
                endYear  = Integer.parseInt(to.substring(0, 4)); // год
                endMonth = Integer.parseInt(to.substring(4, 6)); // месяц
                endDay   = Integer.parseInt(to.substring(6, 8)); // день
                toDateBtn.setText(String.format(Locale.getDefault(),
                        "%04d/%02d/%02d", endYear, endMonth, endDay));
            }

            toDateBtn.setOnClickListener(new View.OnClickListener() {
                // установка диалогового окна выбора периода
                public void onClick(View v) {
                    // setup the DatePickerDialog
                    new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year,
                                int monthOfYear, int dayOfMonth) {
                            endYear  = year; // год
                            endMonth = monthOfYear + 1; // месяц
                            endDay   = dayOfMonth; // день
                            // применение даты
                            ((Button) findViewById(R.id.sfa_cockpit_fc_end))
                                    .setText(String.format(
                                            Locale.getDefault(),
                                            "%04d/%02d/%02d",
                                            endYear,
                                            endMonth,
                                            endDay));
                        }
                    }, // передача в отображение инициализации значений даты
                            endYear, // year
                            endMonth - 1, // monthOfYear
                            endDay) // day
                            .show(); // выполнить диалоговое окно
                }
            });

            // кнопка сброса даты
            Button dateResetBtn = (Button) activity
                    .findViewById(R.id.sfa_cockpit_fc_date_reset);
            // Reset clears only the two date buttons. The spinners and saved preferences are not
            // touched until Set or Reset is pressed.
            dateResetBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // reset startDate
                    resetStartDate();
                    // reset endDate
                    resetEndDate();

                }
            });

        }

        /**
         * 設定されたプロジェクトメンバーを割り当てる処理です。<br>
         * @param projectId позиция выбранного проекта
         * @param ownerId   ID выбранного владельца
         * 
         */
        public final void setupOwnerSpinner(int projectId, String ownerId) {
            // The int is the project spinner position returned by setupProjectSpinner, not a
            // project ID. 0 means all projects.
            populateOwnerSpinner(projectId, ownerId);
        }


        /**
         * 設定されたプロジェクトメンバーを割り当てる処理です。<br>
         * @param projectPosition 選択プロジェクトの位置
         * @param ownerId         ID выбранного владельца
         * 
         */
        @SuppressWarnings("unused")
        public final void populateOwnerSpinner(int projectPosition, String ownerId) {
            // プロジェクトメンバーのスピナー
            Spinner ownerSpinner = (Spinner) activity
                    .findViewById(R.id.sfa_cockpit_fc_owner);

            ArrayAdapter<CharSequence> ownerSpinnerAdapter = new ArrayAdapter<CharSequence>(
                    activity, android.R.layout.simple_spinner_item);
            ownerSpinnerAdapter
                    .setDropDownViewResource(R.layout.common_dropdown_item);
            
            // This stays 0 ("not specified") when ownerId matches no member, including when it is
            // empty.
            int selectOwnerPosition = 0;    // по умолчанию "не указано"

            // установка списка участников
            ownerSpinnerAdapter.add(notSpecifiedText);
            
            // если проект выбран
            if (projectPosition > 0) {
                // Spinner position p maps to the project whose order is p - 1. Member i is shown
                // at position i+1.
                ProjectListParser.ProjectEntry project = projectWithOrder(projectPosition - 1);
                for (int i = 0; i < project.getMemberCount(); i++) {
                    if (project.getMember(i).getUserId().equals(ownerId)) {
                        // наименование 選択されているプロジェクトメンバーの位置
                        selectOwnerPosition = i + 1;
                    }
                    ownerSpinnerAdapter.add(project.getMember(i).getName());
                }
                
            // если проект не выбран
            } else {
                // если проект не выбран, то выводится список участников для всех проектов
                
                // список ID участников всех проектов без повторов
                ownerIdByPosition = new HashMap<Integer,String>();
                // In all-projects mode a member ID appears only once. The name taken is from the
                // first project that lists it, and ownerIdByPosition maps spinner position - 1 to
                // that ID, e.g. position 3 is key 2.
                int tmpPosition = 0;                     // счетчик позиций
                for (int i = 0; i < filterData.getProjectCount(); i++) {
                    for (int j = 0; j < filterData.getProject(i).getMemberCount(); j++) {
                        String tmpOwnerId = filterData.getProject(i).getMember(j).getUserId();
                        
                        // Проверка, включен ли ID участника в список
                        if (!containsOwnerId(tmpOwnerId)) {
                            // The saved owner is looked up by ID only after de-duplication, so the
                            // position matches the de-duplicated list.
                            if (tmpOwnerId.equals(ownerId)) {
                                // наименование 選択されているプロジェクトメンバーの位置
                                selectOwnerPosition = tmpPosition + 1;
                            }
                            // в поле списка наименование участника 
                            // определенного проекта добавляется последнее значение
                            ownerSpinnerAdapter.add(filterData.getProject(i).getMember(j).getName());
                            
                            // список ID
                            ownerIdByPosition.put(tmpPosition, tmpOwnerId);
                            
                            // счетчик позиций
                            tmpPosition++;
                        }
                    }
                }
            }

            // применение данных в наименовании участников
            ownerSpinner.setAdapter(ownerSpinnerAdapter);
            ownerSpinner.setSelection(selectOwnerPosition);

        }

        /**
         * The project with the given order; the project spinner shows order i at position i + 1.
         */
        private ProjectListParser.ProjectEntry projectWithOrder(int order) {
            for (int j = 0; j < filterData.getProjectCount(); j++) {
                ProjectListParser.ProjectEntry entry = filterData.getProject(j);
                if (entry.getInfo().getOrder() == order) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * 「設定」ボタンのクリック処理です<br>
         * 
         */
        public final void setupSetButton() {
            // кнопка отображения
            Button okBtn = (Button) activity.findViewById(R.id.button_set);
            // Set stores project, owner and dates under the same keys that showFilterScreen reads
            // back. An unset value is stored as an empty string.
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // поиск выбранного назания проекта                
                    Spinner pjSpinner = (Spinner) activity.findViewById(R.id.sfa_cockpit_fc_project);

                    int selectedItemPosition = pjSpinner.getSelectedItemPosition();

                    String projectID     = "";
                    // если проект выбран из списка, то получить соответствующий ID 
                    if (selectedItemPosition > 0) {
                        // Position 0 is "not specified" and leaves projectID empty. Otherwise the
                        // entry is the project whose order is position - 1.
                        ProjectListParser.ProjectEntry project =
                                projectWithOrder(selectedItemPosition - 1);
                        projectID = project.getInfo().getUserId();
                    }
                    // сохранение ID проекта
                    savePreference("SFACOK_PJID", projectID);

                    // поиск выбранного участника                
                    Spinner mSpinner = (Spinner) activity.findViewById(R.id.sfa_cockpit_fc_owner);
                    int selectedOwnerPosition = mSpinner.getSelectedItemPosition();
                    // идентификатор владельца
                    String ownerID = "";

                    // если участник выбран
                    if(selectedOwnerPosition > 0) {
                        // если проект выбран
                        if (selectedItemPosition > 0) {
                            // With a project chosen, the owner position indexes that project's
                            // member list directly, using the same -1 offset as
                            // populateOwnerSpinner.
                            ownerID = projectWithOrder(selectedItemPosition - 1)
                                    .getMember(selectedOwnerPosition-1).getUserId();
                        // если не выбран
                        } else {
                            // ID участника из списка всех проектов
                            if (ownerIdByPosition != null) {
                                // With no project chosen, the owner ID comes from the
                                // de-duplicated map built for the all-projects list.
                                ownerID = ownerIdByPosition.get(selectedOwnerPosition-1);
                            }
                        }
                    }
                    
                    // сохранение идентификатора владельца
                    savePreference("SFACOK_OWNID", ownerID);

                    // дата от
                    String from = "";
                    Button fromDateBtn = (Button) activity
                            .findViewById(R.id.sfa_cockpit_fc_start);
                    // The button shows either notSpecifiedText or "yyyy/MM/dd". Dropping the
                    // slashes at index 4 and 7 gives the yyyyMMdd form that setupDateFields
                    // parses.
                    String fromDate = fromDateBtn.getText().toString();

                    // проверка введена ли дата
                    if (!fromDate.equals(notSpecifiedText)
                            && !fromDate.equals("")) {
                        // если да, то форматирование даты
                        from = fromDate.substring(0, 4)
                                + fromDate.substring(5, 7)
                                + fromDate.substring(8, 10);
                    }
                    // сохранение даты 
                    savePreference("SFACOK_FROM", from);

                    // дата до
                    String to = "";
                    Button toDateBtn = (Button) activity
                            .findViewById(R.id.sfa_cockpit_fc_end);
                    String toDate = toDateBtn.getText().toString();

                    // если дата введена, то форматирование даты
                    if (!toDate.equals(notSpecifiedText)&& !toDate.equals("")) {
                        // если да, то форматирование даты
                        to = toDate.substring(0, 4) + toDate.substring(5, 7)
                                + toDate.substring(8, 10);
                    }
                    // сохранение даты
                    savePreference("SFACOK_TO", to);
                    
                    // возврат результата
                    Intent resultLoad = new Intent();
                    resultLoad.putExtra("LogoutFlag", false);
                    resultLoad.putExtra("ErrorMsg", "");
                    resultLoad.putExtra("LibCommon", session);

                    // RESULT_OK replaces the RESULT_CANCELED default set in the constructor, so
                    // the caller can tell a confirmed filter from a plain exit.
                    activity.setResult(Activity.RESULT_OK, resultLoad);
                    activity.finish();
                }
            });

            return;
        }

        /**
         * сохранение параметра фильтра.
         * 
         * @param key    ключ хранения
         * @param keyVal значение хранения
         * 
         */
        public final void savePreference(String key, String keyVal) {
            session.saveUserInfoValue(activity,
                    "sfa_cockpit_filter",
                    key, keyVal);
        }

        /**
         * приведение конечной даты, если она раньше начальной.
         * 
         */
        public final void updateEndDate() {
        	// кнопка обновления конечной даты
            Button toDateBtn = (Button) activity
                    .findViewById(R.id.sfa_cockpit_fc_end);
            // With no end date shown there is nothing to clamp. endYear/Month/Day may still hold
            // the savedDateRange values from the last reset.
            if (toDateBtn.getText().toString().equals(notSpecifiedText)) {
                return ;
            }
            
            // если конечная дата меньше начальной,
            // то конечная дата становится равной начальной дате
            if (startYear > endYear
                    || (startYear == endYear && (startMonth > endMonth
                            || (startMonth == endMonth && startDay > endDay)))) {
                // The end date is clamped to the start date, compared by year, then month, then
                // day.
                endYear  = startYear;
                endMonth = startMonth;
                endDay   = startDay;
            }
            toDateBtn.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d",
                    endYear, endMonth, endDay));
        }
        
        /** 
        * метод, сброса данных на исходное.
        * 
        */
        public final void resetEndDate() {
        	// конечная дата
            endYear  = Integer.parseInt(savedDateRange.substring(0, 4)); // год
            // savedDateRange must hold at least 8 digits in yyyyMMdd form, or parsing throws. The
            // fields get that date so the picker opens on it, while the button text says no date
            // is set.
            endMonth = Integer.parseInt(savedDateRange.substring(4, 6)); // месяц
            endDay   = Integer.parseInt(savedDateRange.substring(6, 8)); // день
            // очищение даты из представления
            ((Button) activity.findViewById(R.id.sfa_cockpit_fc_end))
                    .setText(notSpecifiedText);
        }

        /**
         * метод, сброса данных на начальное.
         * 
         */
        public final void resetStartDate() {
            // начальная дата
            startYear  = Integer.parseInt(savedDateRange.substring(0, 4)); // год
            startMonth = Integer.parseInt(savedDateRange.substring(4, 6)); // месяц
            startDay   = Integer.parseInt(savedDateRange.substring(6, 8)); // день
            // очищение даты из представления
            ((Button) activity.findViewById(R.id.sfa_cockpit_fc_start))
                    .setText(notSpecifiedText);
        }

        /**
        * сброс всех параметров фильтра и обновление.
        * 
        */
        public final void setupResetButton() {
            // Reset saves empty strings for all four keys. On the next show, both spinners start
            // at "not specified" and both dates reset.
            Button resetBtn = (Button) activity.findViewById(R.id.button_reset);
            resetBtn.setOnClickListener(new View.OnClickListener() {
                // реализация процесса сброса настроек
                public void onClick(View v) {
                    // сброс СПРЕДЕЛЕННЫХ ДАННЫХ
                    // сброс идентификатора проекта
                    savePreference("SFACOK_PJID", "");
                    // сброс идентификатора участника
                    savePreference("SFACOK_OWNID", "");
                    // сброс даты
                    savePreference("SFACOK_FROM", "");
                    // сброс даты
                    savePreference("SFACOK_TO", "");

                    // возврат результата
                    Intent resultLoad = new Intent();
                    resultLoad.putExtra("LogoutFlag", false);
                    resultLoad.putExtra("ErrorMsg", "");
                    resultLoad.putExtra("LibCommon", session);

                    activity.setResult(Activity.RESULT_OK, resultLoad);
                    activity.finish();
                }
            });

            return;

        }

        /**
         * процедура отображения интерфейса фильтра.
         * 
         */
        public final void showFilterScreen() {
            // показать, только если имя отчета заполнено данными
            if (filterData == null || filterData.getDisplayTitle().equals("")) {
                // "error" отображается на экране
                session.showErrorPage(
                        activity,
                        session.getResultCode(),
                        getText(R.string.sfa_cockpit_title).toString(),
                        message);
                // An empty title is taken as a failed or non-data response. This covers the
                // results for which readFilterData only read a message and never parsed
                // filterData.
                session.onLoginResult(4,
                        getText(R.string.emsg_0004).toString(), message);
                
            } else {
                // переход в фильтр
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // The layout must be set before the setup calls below, because each of them looks
                // up views in it.
                activity.setContentView(R.layout.sfa_cockpit_filter_condition);

                // отображение заголовка
                Bitmap reportLogo = BitmapFactory
                        .decodeResource(
                                getResources(),
                                R.drawable.icon_sfa_cockpit);

                // установка представления заголовка
                session.setNaviContents(activity, reportLogo,
                        filterData.getDisplayTitle(),
                        8);

                // переназначение обработчика переключения
                session.setNaviListeners(activity,
                    // проверка [ キャンセルボタン ]
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // переход на главный экран SFA
                            Intent mainIntent = new Intent(
                                    SfaCockpitFilterCondition.this,
                                    SfaHome.class);
                            // очистка стека активностей
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            session.startActivityForResultChecked(
                                    activity, mainIntent,
                                    0, true);
                        }
                    },
                    // кнопка перезагрузки
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // перезагрузка отчета
                            loadReport();
                        }
                    }
                );

                
                // создание и регистрация процедуры выполнения заданной команды 
                setupBackButton();
                // The project spinner is set up before the owner spinner, because the owner list
                // depends on the returned project position. Dates come last and need
                // savedDateRange from a successful parse.
                setupSetButton();
                setupResetButton();

                // создание поля выбора проектов
                int selectProjectPosition = setupProjectSpinner(readPreference("SFACOK_PJID"));
                // выделение проектов по параметрам выбора
                setupOwnerSpinner(selectProjectPosition,
                            readPreference("SFACOK_OWNID"));
                // выбор дат
                setupDateFields(readPreference("SFACOK_FROM"),
                            readPreference("SFACOK_TO"));
            }
            // ready is restored here on both branches, so reload is allowed again after the screen
            // or the error page is shown.
            ready = true;

        }

        /**
         * процедура проверки результатов.
         * 
         * @param resultCode код результата работы
         * 
         */
        public final boolean handleResult(int resultCode) {
            // Codes that are not handled, including 2, return true, and onPostExecute then calls
            // showFilterScreen.
            boolean result = true;
            switch (resultCode) {
            // обработка системной ошибки 
            case -1:
                session.showErrorPage(activity,
                        session.getResultCode(), getText(R.string.emsg_0000)
                                .toString(),
                        SfaCockpitFilterCondition.this.getText(R.string.emsg_1001).toString());
                result = false;
                break;

            case 2:
                break;

            // обработка неожиданного разлогирования
            case 4:
                logoutWithMessage(SfaCockpitFilterCondition.this.getText(R.string.emsg_0002).toString());
                result = false;
                break;

            // разлогирование с сообщением от сервера
            case 7:
                logoutWithMessage(message);
                result = false;
                break;

            // ошибка sso
            case 8:
                session.showErrorPage(activity,
                        session.getResultCode(), getText(R.string.emsg_0000)
                                .toString(),
                                SfaCockpitFilterCondition.this.getText(R.string.emsg_1000).toString());
                result = false;
                break;

            // нормальное окончание
            default:
                break;
            }        
            return result;
        }
        
        /**
         * получение данных фильтра и проверка результата закачки.
         * 
         * @param readStream  считываемый потоком поток
         * @return обобщенный код результатов
         * 
         */
        public final int readFilterData(InputStream readStream) {
            
            // обобщенный код результатов
            int result  = session.mapResultCode(activity, session.getResultCode());
            
            // получить данные фильтра
            filterData = new ProjectListParser();
            
            // сообщение об ошибке
            message = activity.getText(R.string.msg_data_default).toString();
            
            // если считываемый поток не пустой
            if (readStream != null){
                // получение сообщения от сервера
                if (result == 9 || result == 2 || result == 10){
                    // For these results the body holds only a message, so filterData stays an
                    // unparsed parser.
                    XmlParser xmlParser = new XmlParser();
                    message = session.urlDecode(xmlParser.parseText(readStream,
                            "UTF-8", "result", "message"));
                    
                // получение сообщения для разлогирования
                } else if (result == 7){
                    XmlParser xmlParser = new XmlParser();
                    message = session.urlDecode(xmlParser.parseText(readStream,
                            "UTF-8", "result", "message"));
                    
                // разбор данных фильтра
                } else if (filterData.parse(session, readStream)) {
                    // savedDateRange is replaced only on a successful parse. The date reset
                    // methods read it.
                    savedDateRange = filterData.getToday();
                    
                // ошибка разбора данных
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }

            // закрытие потока
            if (readStream != null) {
                // The stream is closed on every path once it is non-null. A failure to close is
                // only logged and does not change the result.
                try {
                    readStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // ダイアログのキャンセル
            if (loadTask != null) {
                // Cancelling stops onPostExecute from building the screen. super then finishes the
                // activity with the RESULT_CANCELED default.
                loadTask.cancel(true);
            }
            loadTask = null;

            break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // удаление строки заголовка
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.noview);
        
        // получить данные в сессии логина
        Intent receiveIntent = this.getIntent();
        // session is static, so it is shared by every instance of this activity and replaced on
        // each create.
        session = (LoginSession) receiveIntent
                .getSerializableExtra("LibCommon");

        //настройки, если нет конфигурации
        if (appConfig == null) {
            // appConfig is created once per process and kept across instances, because it is
            // static.
            appConfig = new PageInfo(0, 0, 0);
        }
        
        // инициализация контроллера
        if (filterController == null) {
            filterController = new FilterController(this);
        }

        // если сессия пустая
        if (session == null) {
            // сброс настроек сессии
            filterController.logoutWithMessage(getText(R.string.emsg_0002).toString());
            
        } else {
            // вывод фильтра
            filterController.loadReport();
            
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        // menu.xml 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.basis, menu);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
        
        case R.id.menu_logout:
            // запрос выхода
            if (filterController != null) {
                // SSO cookie and domain are cleared before the session data, so the next login
                // does not reuse them.
                session.saveSsoCookie(filterController.activity, "");
                session.saveSsoDomain(filterController.activity, "");
                filterController.logoutWithMessage("");
            }
            break;
            
        // вызвать заново фильтр отчета
        case R.id.menu_reload:
            // перезагрузить отчет
            if (filterController != null) {
                filterController.loadReport();
            }
            break;
        }
        
        return true;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int,
     *      android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        String message    = "";
        boolean isLogout  = false;
        
        if (result != null) {
            // получение данных сессии
            LoginSession sessionInfo = (LoginSession) result
                    .getSerializableExtra("LibCommon");
            if (sessionInfo != null) {
                // A returned session replaces the current one only when present. A result without
                // one keeps the existing session.
                session = sessionInfo;
            }

            // получить сообщение об ошибке
            if (result.getCharSequenceExtra("ErrorMsg") != null) {
                // The message is used only when LogoutFlag is true. Otherwise it is ignored.
                message = result.getCharSequenceExtra(
                        "ErrorMsg").toString();
            }
            // получить данные признака разлогирования
            isLogout = result
                    .getBooleanExtra("LogoutFlag", false);
        }
        
        // обработка результата
        if (filterController != null && isLogout){
            // разлогирование с сообщением
            filterController.logoutWithMessage(message);
        }
    }
}
