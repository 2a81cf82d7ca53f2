/*
 * Builds a screen describing a medical-care scheme for police and related personnel, with three
 * tab buttons that each reveal one of three stacked layouts. onCreate sets up a custom title bar,
 * wires the tabs and the hospital lookup, and fills a text view with a fixed plan description. The
 * lookup pairs a region spinner with a list. Both are driven by areaList: the spinner shows its
 * names, and a selection's position is mapped back through the same array to pick a hard-coded
 * table of hospital name, address and phone rows. The table is pushed into the list adapter.
 */
package tw.gov.prisalin.callservice.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import tw.gov.prisalin.callservice.R;

import utility.adapter.MedicalInstitutionAdapter;

/**
 * Screen holding the plan text, tab switching and the per-region hospital list; the title bar and
 * back navigation come from BaseActivity helpers.
 */
public class MedicalInstitutionActivity extends BaseActivity {

    /**
     * Region names in spinner order; their index is the contract between the spinner position and
     * the table chosen in initialDataSource, so reordering or inserting here changes which table a
     * selection shows.
     */
    String[]areaList = {"北北基地區","桃竹苗地區","中彰投地區","雲嘉南地區","高屏地區","宜花東地區","澎金馬地區"};
    private Spinner medicalSpinner = null;
    private ListView medicalListView = null;
    /**
     * Created once in setMap and reused; later region changes only refresh its rows rather than
     * replacing the adapter.
     */
    private MedicalInstitutionAdapter listAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so this order is required; its
        // result records whether the custom title was granted.
        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_medical_institution);
        if (customTitle) {
            // The title layout is only installed when the feature request succeeded, which keeps
            // the call from applying a feature the window did not accept.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        }
        setBarTitle("警察醫療方案");
        setLeftButton(R.string.last_page, NpaCallActivity.class);

        // The tabs must be wired before any user interaction; setMap then attaches the spinner
        // listener and list data that the third tab's layout shows.
        this.setTabbar();
        this.setPlan();
        this.setFlow();
        this.setMap();

        TextView chinese = (TextView) this.findViewById(R.id.medical_text);
        chinese.setText("壹、背景說明\n\n     一、警察、消防、海岸巡防及空中勤務人員工作性質特殊，需24小時輪替服勤，長期日夜作息紊亂，致罹患疾病、發生意外等情形明顯比一般公務人員為高。總統於107年6月15日出席內政部警政署「107年警察節慶祝大會」指示：體恤警察工作辛苦，日夜顛倒，值勤時長期處於精神緊繃狀態，請內政部及警政署全力照顧員警身心健康，投入更多資源支持員警身心醫療照顧，爰建議比照國軍醫療照護，請相關機關著手研議。\n\n    二、考量警察、消防、海岸巡防及空中勤務人員因健康因素無法負荷繁重勤務而申請提前退休，為彰顯政府照顧退休警察、消防、海岸巡防及空中勤務人員及因公死亡人員遺眷，爰比照現職人員給予醫療照顧，對其生活則能多一分保障。\n\n貳、計畫目的\n\n    一、保障警察、消防、海岸巡防及空中勤務單位人員受到完整醫療照護維持健康身心狀態，具備足夠能量踐行勤務。\n\n    二、照顧退休警察、消防、海岸巡防及空中勤務人員及其因公死亡人員遺眷，以彰顯政府對為國犧牲奉獻人員的肯定與慰藉。\n\n參、計畫期程\n\n    自108年5月1日起實施。\n\n肆、實施方法\n\n    一、適用對象：\n\n      (一)警察、消防、海岸巡防及空中勤務機關(學校)編制內具警察官身分現職及退休人員（含現有退休人員）。\n\n      (二)警察、消防、海巡及空勤機關(學校)編制內不具警察官身分而實際執行勤務之現職及退休人員（含現有退休人員），其身分適用範圍由內政部認定。\n\n      (三)上開（一）及（二）退休人員需在該警察、消防、海岸巡防及空中勤務機關(學校)任職滿10年以上。\n\n      (四)遺眷：警察、消防、海岸巡防及空中勤務機關(學校)編制內符合原公務人員撫卹法第5條第1項第1款至第3款或公務人員退休資遣撫卹法第53條第2項第1款至第3款人員遺眷（含父母、未再婚之配偶、未成年或已成年因身心障礙而無謀生能力之子女)，家戶代表1人。\n\n    二、照護項目：\n\n      (一)掛號費全免：於國防部、國軍退除役官兵輔導委員會（以下簡稱輔導會）所屬醫療機構(院所)就醫時，免收門（急）診掛號費。\n\n      (二)就診及住院程序：於國防部、輔導會所屬醫療機構(院所)就醫時，比照國軍、榮民就診及住院程序。\n\n      (三)於國防部、輔導會所屬醫療機構(院所)自費健康檢查及安置就養比照國軍、榮民享優惠折扣。\n\n      (四)於下列醫療機構就醫，健保部分負擔費用由政府全額補助：\n\n      1.國防部、輔導會所屬醫療機構（院所）。\n\n      2.所有縣市衛生福利部（以下簡稱衛福部）部立醫院。\n\n      3.指定醫院（臺大醫院雲林分院、連江縣立醫院)。\n\n三、就醫須備證件：\n\n    (一)現職人員出示服務(識別)證。\n    (二)退休人員出示退休證。\n    (三)遺眷家戶代表出示家屬證。\n\n伍、分工方式\n\n    一、內政部警政署、內政部消防署、內政部空中勤務總隊、中央警察大學及海洋委員會海巡署提供本方案適用對象相關資料、證件樣張等，供國防部、輔導會及衛福部建置資料，並應分別與衛福部中央健康保險署(以下簡稱健保署)簽訂代辦合約，敘明經費撥付方式及給付代辦相關費用（依據健保署代辦規定辦理）；另自行轉知所屬本方案適用對象。\n\n    二、國防部、輔導會及衛福部分別函知所屬醫療機構（院所）配合辦理。\n\n    三、健保署定期彙整各所屬醫療機構本方案適用對象相關部分負擔費用金額，並通知內政部警政署、內政部消防署、內政部空中勤務總隊、中央警察大學及海洋委員會海巡署撥付款項。\n\n陸、經費編列\n\n    一、本方案國防部、輔導會所屬醫療機構（院所）免收門（急）診掛號費，及自費健康檢查、安置就養比照國軍及榮民享優惠折扣等相關費用分由國防部、輔導會自行負擔。\n\n    二、適用對象於本方案肆、二、(四)各醫療機構就醫，健保部分負擔費用由政府全額補助部分，108年（5至12月）由中央政府總預算第二預備金支應，自109年起由內政部警政署、內政部消防署、內政部空中勤務總隊、中央警察大學及海洋委員會海巡署分別編列預算（含部分負擔補助、委託代辦及行政事務等相關費用）支應。\n\n柒、其他\n\n    由相關機關定期會商各項配套措施並滾動檢討及周延相關法制。\n");
    }

    /**
     * Finds the three tab buttons and their three content layouts and gives each button a listener
     * that shows its own layout and hides the other two. The colour scheme is a blue background
     * with white text for the active tab, and the reverse for inactive ones.
     */
    private void setTabbar() {
        final Button btn1 = (Button) this.findViewById(R.id.medical_plan);
        final Button btn2 = (Button) this.findViewById(R.id.medical_flow);
        final Button btn3 = (Button) this.findViewById(R.id.medical_map);
        final LinearLayout ll1 = (LinearLayout) this.findViewById(R.id.medical_plan_layout);
        final LinearLayout ll2 = (LinearLayout) this.findViewById(R.id.medical_flow_layout);
        final LinearLayout ll3 = (LinearLayout) this.findViewById(R.id.medical_map_layout);

        // Only the first button is styled as active at start; the starting visibility of the three
        // layouts is whatever the layout XML declares.
        btn1.setBackgroundColor(Color.parseColor("#007AFF"));
        btn1.setTextColor(Color.parseColor("#FFFFFF"));
        // Every listener sets all three layouts and all six colours explicitly, so the result
        // depends only on which button was pressed last, never on the order of earlier clicks.
        btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll1.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the hidden layouts' space in the parent, unlike GONE, so the
                    // layout XML decides how the panes overlap or stack.
                    ll2.setVisibility(View.INVISIBLE);
                    ll3.setVisibility(View.INVISIBLE);
                    btn1.setBackgroundColor(Color.parseColor("#007AFF"));
                    btn1.setTextColor(Color.parseColor("#FFFFFF"));
                    btn2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    btn2.setTextColor(Color.parseColor("#007AFF"));
                    btn3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    btn3.setTextColor(Color.parseColor("#007AFF"));
                }
            });

        btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll1.setVisibility(View.INVISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                    ll3.setVisibility(View.INVISIBLE);
                    btn1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    btn1.setTextColor(Color.parseColor("#007AFF"));
                    btn2.setBackgroundColor(Color.parseColor("#007AFF"));
                    btn2.setTextColor(Color.parseColor("#FFFFFF"));
                    btn3.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    btn3.setTextColor(Color.parseColor("#007AFF"));
                }
            });

        btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll1.setVisibility(View.INVISIBLE);
                    ll2.setVisibility(View.INVISIBLE);
                    ll3.setVisibility(View.VISIBLE);
                    btn1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    btn1.setTextColor(Color.parseColor("#007AFF"));
                    btn2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    btn2.setTextColor(Color.parseColor("#007AFF"));
                    btn3.setBackgroundColor(Color.parseColor("#007AFF"));
                    btn3.setTextColor(Color.parseColor("#FFFFFF"));
                }
            });
    }

    private void setPlan() {

    }

    private void setFlow() {

    }

    /**
     * Fills the list with the first region's table, then swaps tables whenever the spinner
     * selection changes.
     */
    private void setMap() {
        // Starts with the table for areaList[0], matching the spinner's default position 0, so the
        // list and the spinner agree before any selection.
        String[][]nameArray = initialDataSource("北北基地區");
        medicalSpinner = (Spinner) findViewById(R.id.medical_spinner);
        medicalListView = (ListView) findViewById(R.id.medical_listView);

        // getCitySpinner builds a new adapter on every call, so this check and the next line each
        // create one; the one passed to setAdapter is the one in use.
        if (getCitySpinner() != null) {
            medicalSpinner.setAdapter(getCitySpinner());
        }

        // The adapter receives the Activity, its resources and the two-dimensional row array; each
        // inner array is name, address and phone in that order.
        listAdapter = new MedicalInstitutionAdapter(MedicalInstitutionActivity.this, getResources(), nameArray);
        medicalListView.setAdapter(listAdapter);

        medicalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes areaList directly; this holds because the spinner's
                    // adapter was built from the same array, so position i is always areaList[i].
                    // For example, position 4 gives the fifth region name and then its ten-row
                    // table.
                    String area = areaList[position];
                    String[][]tmpArray = initialDataSource(area);
                    // refresh swaps in the new rows on the existing adapter; if a name matched no
                    // table, null would be passed here.
                    listAdapter.refresh(tmpArray);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
    }

    /**
     * Wraps areaList in an ArrayAdapter and uses one row layout for both the closed spinner and
     * its drop-down entries.
     */
    private ArrayAdapter<String> getCitySpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.towing_spinner_layout, areaList);
        adapter.setDropDownViewResource(R.layout.towing_spinner_layout);
        return adapter;
    }

    /**
     * Builds all seven region tables on every call and returns the one matching str. The result is
     * null when str matches none of the seven names.
     */
    private String[][] initialDataSource(String str) {
        String[][] array = null;
        // Rows are name, address, phone. The phone field is free text: some entries carry a
        // trailing range such as "~8" rather than a single number.
        String[][] northern = {
            {"三軍總醫院松山分院","臺北市松山區健康路131號", "02-27642151"},
            {"臺北榮民總醫院","臺北市石牌路二段201號", "02-28712121"},
            {"三軍總醫院(內湖院區)","臺北市內湖區成功路二段325號", "02-87923311"},
            {"三軍總醫院(汀州院區)","臺北市汀州路三段40號", "02-23659055"},
            {"三軍總醫院北投分院(門診部)","臺北市北投區中和街250號", "02-28959808"},
            {"三軍總醫院北投分院(住院部）","臺北市北投區新民路60號", "02-28959808"},
            {"三軍總醫院臺北門診中心","臺北市中正區紹興南街7號", "02-23919830"},
            {"衛生福利部臺北醫院","新北市新莊區思源路127號", "02-22765566"},
            {"衛生福利部八里療養院","新北市八里區華富山33號", "02-26101660"},
            {"衛生福利部基隆醫院","基隆市信二路268號", "02-24292525"},
            {"三軍總醫院基隆分院(正榮院區)","基隆市中正區正榮街100號", "02-24633330"},
            {"三軍總醫院基隆分院(孝二院區)","基隆市孝二路39號2樓", "02-24231735"},
        };

        String[][] taoyuan = {
            {"衛生福利部樂生療養院","桃園市龜山區萬壽路一段50巷2號", "02-82006600"},
            {"國軍桃園總醫院","桃園市龍潭區中興路168號", "03-4799595"},
            {"衛生福利部桃園醫院(新屋分院)","桃園市新屋區新屋里14鄰新福二路6號", "03-4971989"},
            {"衛生福利部桃園療養院","桃園市桃園區龍壽街71號", "03-4971989"},
            {"臺北榮民總醫院桃園分院","桃園市桃園區成功路三段100號", "03-3384889"},
            {"衛生福利部桃園醫院","桃園市桃園區中山路1492號", "03-3699721"},
            {"國軍新竹地區醫院","新竹市武陵路三號", "03-5348181"},
            {"臺北榮民總醫院新竹分院","新竹縣竹東鎮中豐路一段81號", "03-5962134"},
            {"衛生福利部苗栗醫院","苗栗市為公路747號", "037-261920"},
        };

        String[][] central = {
            {"衛生福利部豐原醫院","臺中市豐原區安康路100號", "04-25271180"},
            {"衛生福利部臺中醫院","臺中市西區三民路一段199號", "04-22294411"},
            {"臺中榮民總醫院","臺中市西屯區臺灣大道四段1650號", "04-23592525"},
            {"國軍臺中總醫院中清分院","臺中市北區忠明路500號", "04-22033178"},
            {"國軍臺中總醫院","臺中市太平區中山路二段348號", "04-23934191"},
            {"衛生福利部彰化醫院","彰化縣埔心鄉中正路二段80號", "04-8298686"},
            {"衛生福利部草屯療養院","南投縣草屯鎮御史里14鄰玉屏路161號", "049-2550800"},
            {"臺中榮民總醫院埔里分院","南投縣埔里鎮榮光路1號", "049-2990833"},
            {"衛生福利部南投醫院(南投院區)","南投縣南投市復興路478號", "049-2231150"},
            {"衛生福利部南投醫院(中興院區)","南投縣南投市環山路57號", "049-2339165"},
        };

        String[][] yunlin = {
            {"國立臺灣大學醫學院附設醫院雲林分院(斗六院區)","雲林縣斗六市雲林路２段579號", "05-5323911"},
            {"國立臺灣大學醫學院附設醫院雲林分院(虎尾院區)","雲林縣虎尾鎮學府路95號", "05-6330002"},
            {"臺中榮民總醫院嘉義分院","嘉義市西區世賢路二段600號", "05-2359630"},
            {"衛生福利部嘉義醫院","嘉義市北港路312號", "05-2319090"},
            {"臺中榮民總醫院灣橋分院","嘉義縣竹崎鄉灣橋村石麻園38號", "05-2791072"},
            {"衛生福利部朴子醫院","嘉義縣朴子市永和里42-50號", "05-3790600"},
            {"衛生福利部新營醫院","臺南市新營區信義街73號", "06-6351131"},
            {"衛生福利部臺南醫院(新化分院)","臺南市新化區那拔里牧場72號", "06-5911929"},
            {"衛生福利部胸腔病院(院本部)","臺南市仁德區中山路864號", "06-2705911"},
            {"衛生福利部胸腔病院(門診部)","臺南市東區大同路一段69號", "06-2146006"},
            {"高雄榮民總醫院臺南分院","臺南市永康區復興路427號", "06-3125101"},
            {"衛生福利部嘉南療養院","臺南市仁德區裕忠路539號", "06-2795019"},
            {"衛生福利部臺南醫院","臺南市中西區中山路125號", "06-2200055"},
        };

        String[][] kaohsiung = {
            {"衛生福利部旗山醫院","高雄市旗山區大德里中學路60號", "07-6613811"},
            {"國軍高雄總醫院","高雄市苓雅區中正一路2號", "07-7496751"},
            {"國軍高雄總醫院高雄門診中心","高雄市前鎮區光華二路51號", "07-3344003"},
            {"國軍高雄總醫院岡山分院","高雄市岡山區大義二路1號", "07-6250919"},
            {"國軍高雄總醫院左營分院","高雄市左營區軍校路553號", "07-5817121"},
            {"高雄榮民總醫院","高雄市左營區大中一路386號", "07-3422121"},
            {"衛生福利部恆春旅遊醫院","屏東縣恆春鎮恆南路188號", "08-8892704"},
            {"衛生福利部屏東醫院","屏東縣屏東市自由路270號", "08-7363011"},
            {"高雄榮民總醫院屏東分院","屏東縣內埔鄉龍潭村昭勝路安平1巷1號", "08-7704115~8"},
            {"國軍高雄總醫院屏東分院","屏東市大湖路58巷22號", "08-7560756"},
        };

        String[][] eastern = {
            {"臺北榮民總醫院蘇澳分院","宜蘭縣蘇澳鎮蘇濱路一段301號", "03-9905106"},
            {"臺北榮民總醫院員山分院","宜蘭縣員山鄉內城村榮光路386號", "03-9222141"},
            {"衛生福利部花蓮醫院(豐濱原住民分院)","花蓮縣豐濱鄉豐濱村光豐路41號", "03-8358141"},
            {"臺北榮民總醫院鳳林分院","花蓮縣鳳林鎮中正路一段2號", "03-8764539"},
            {"國軍花蓮總醫院","花蓮縣新城鄉嘉里村嘉里路163號", "03-8260601"},
            {"衛生福利部花蓮醫院","花蓮縣花蓮市中正路600號", "03-8358141"},
            {"臺北榮民總醫院玉里分院","花蓮縣玉里鎮新興街91號", "03-8883141~3"},
            {"衛生福利部玉里醫院","花蓮縣玉里鎮中華路448號", "03-8886141"},
            {"衛生福利部臺東醫院(成功分院)","臺東縣成功鎮中山東路32號", "089-854748"},
            {"臺北榮民總醫院臺東分院","臺東市更生路1000號", "089-222995"},
            {"衛生福利部臺東醫院","臺東市五權街1號", "089-324112"},
        };

        // The smallest table, with four rows, covering the outlying islands; the number of rows
        // per region varies from four to thirteen.
        String[][] islands = {
            {"三軍總醫院澎湖分院","澎湖縣馬公市前寮里90號", "06-9211116"},
            {"衛生福利部澎湖醫院","澎湖縣馬公市中正路10號", "06-9261151"},
            {"衛生福利部金門醫院","金門縣金湖鎮新市里復興路2號", "082-332546"},
            {"連江縣立醫院","連江縣南竿鄉復興村217號", "083-623995"},
        };

        // The comparisons use reference equality. The arguments passed in this file are either
        // areaList elements or the literal in setMap, and identical string literals within a class
        // are interned to the same instance, so each of those arguments reaches its branch. The
        // branch order mirrors areaList.
        if(str == "北北基地區") {
            array = northern;
        } else if(str == "桃竹苗地區") {
            array = taoyuan;
        } else if(str == "中彰投地區") {
            array = central;
        } else if(str == "雲嘉南地區") {
            array = yunlin;
        } else if(str == "高屏地區") {
            array = kaohsiung;
        } else if(str == "宜花東地區") {
            array = eastern;
        } else if(str == "澎金馬地區") {
            array = islands;
        }
        // Returns the chosen table itself rather than a copy, but each call rebuilds every array,
        // so a caller changing the result cannot affect later calls.
        return array;
    }
}
