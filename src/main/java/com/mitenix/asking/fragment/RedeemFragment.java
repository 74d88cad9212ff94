/*
 * Lists redeemable gift items fetched from the server and guides the user through redeeming one
 * against a gift point balance. That balance comes from the "giftpoint" entry of the map passed to
 * newInstance. Tapping an item first computes how many units are affordable. A chain of dialogs,
 * each opened through a zero-delay Handler post, then asks every free-text input the item defines,
 * asks for a quantity when more than one unit is possible, and asks for confirmation. After that
 * the request is submitted and, on success, the cost is deducted locally. The steps share state
 * through the fields selectedItem, inputs, inputIndex, maxQuantity, quantity and selectedIndex.
 */
package com.mitenix.asking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedeemFragment extends Fragment {
    /**
     * This holds the most recent server task; each list fetch or redeem submit replaces it.
     */
    private ServerTask currentTask;
    private SectionedAdapter adapter;
    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * This is the local balance. It is set from the arguments, lowered after each successful
     * redeem and never refetched.
     */
    private int giftPoints;
    /**
     * This is the row picked in the quantity dialog; quantity is set to this value plus one.
     */
    private int selectedIndex;
    private int quantity;
    private List<Map> redeemList;
    private Map selectedItem;
    /**
     * Each map holds one prompt of the selected item under REDEEM_INPUT_KEY and, once answered,
     * the reply under REDEEM_ANSWER_KEY.
     */
    private List<Map> inputs;
    /**
     * This is the position in inputs of the prompt being asked. askNextInput moves on once it
     * reaches inputs.size().
     */
    private int inputIndex;
    private List<String> choices;
    /**
     * showConfirmDialog sets this summary, and showRedeemSuccess shows it after the server accepts
     * the redeem.
     */
    private String redeemSummary;
    private int maxQuantity;

    public static String REDEEM_INPUT_KEY = "redeem_input";
    public static String REDEEM_ANSWER_KEY = "redeem_answer";

    /**
     * Builds the request as a map nested under "redeem_item_dictionary" with redeemid, quantity as
     * a Long, and each answer under input0, input1 and so on. The key uses the same index as
     * inputs, so it matches the key parseInputs read the prompt from. Inputs with no answer are
     * left out.
     */
    private HashMap<String, Object> buildRedeemRequest(){
        HashMap<String, Object> req = new HashMap<>();
        Map originItem = new HashMap();
        String redeemid = (String)selectedItem.get("redeemid");
        Long qty = (long)quantity;
        originItem.put("redeemid", redeemid);
        originItem.put("quantity", qty);


        for(int i=0; i<inputs.size(); i++){
            Map input = inputs.get(i);
            String answer = (String)input.get(REDEEM_ANSWER_KEY);
            String key = String.format("input%d", i);
            if(answer != null){
                originItem.put(key, answer);
            }
        }

        req.put("redeem_item_dictionary", originItem);

        return req;
    }

    public static RedeemFragment newInstance(Map item) {
        RedeemFragment fragment = new RedeemFragment();
        Bundle args = new Bundle();
        // The item must be Serializable, and onActivityCreated casts it back to HashMap.
        args.putSerializable("bundle_item", (Serializable) item);
        fragment.setArguments(args);

        return fragment;
    }

    private void showConfirmDialog(){
        Map item = selectedItem;
        String title = (String) item.get("title");
        Number giftpointValue = (Number) item.get("giftpoint");
        int giftpoint = giftpointValue.intValue();
        // Example: a giftpoint of 300 and a quantity of 2 give a total of 600, shown both in the
        // confirm message and in redeemSummary.
        int total = giftpoint * quantity;

        String msgConfirm = String.format("%s\n%s %d%s?", title, getString(R.string.redeem), total, getString(R.string.points));
        redeemSummary = String.format("%s %d%s", title, total, getString(R.string.points));
        msgConfirm += "";
        for(int i=0; i<inputs.size(); i++){
            Map input = inputs.get(i);
            String prompt = (String)input.get(REDEEM_INPUT_KEY);
            String answer = (String)input.get(REDEEM_ANSWER_KEY);
            // The first input gets one extra newline, for three in all, which leaves two blank
            // lines under the header. Each later input is preceded by a single blank line.
            if(0 == i){
                msgConfirm += "\n";
            }
            msgConfirm += "\n\n";
            msgConfirm += String.format("%s\n%s", prompt, answer);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msgConfirm);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.redeem), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        submitRedeem();
                    }
                };
                // The zero-delay post runs submitRedeem after this click callback has returned,
                // not inside it.
                h.postDelayed(r, 0);


            }
        });
        builder.show();
    }

    private void askNextInput(){
        // Once every prompt has an answer, the flow moves on to the quantity step.
        if(inputIndex >= inputs.size()){
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    proceedAfterQuantity();
                }
            };
            h.postDelayed(r, 0);

            return;
        }

        final Map input = inputs.get(inputIndex);
        String prompt = (String)input.get(REDEEM_INPUT_KEY);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_edittext, null);
        final EditText editText = (EditText)view.findViewById(R.id.edit_text);
        editText.setTextColor(Color.BLACK);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(prompt);
        builder.setView(view);
        // Cancel has no listener, so the chain stops here and no later step runs.
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String answer = ((EditText) view.findViewById(R.id.edit_text)).getText().toString();
                // Trailing whitespace is stripped before the empty check, so an answer of only
                // spaces counts as empty and leads to the retry notice.
                answer = answer.replaceFirst("\\s++$", "");
                if(answer !=null && answer.length()>0){
                    // Answers longer than 256 characters are cut to their first 255. For example,
                    // a 300-character answer is stored as 255 characters, while one of exactly 256
                    // is kept whole.
                    final String ans = (answer.length()>256) ? answer.substring(0, 255) : answer;

                    input.put(REDEEM_ANSWER_KEY, ans);
                    // The index advances only on a non-empty answer, so a retry from
                    // showNoDataDialog asks the same prompt again.
                    inputIndex++;
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            askNextInput();
                        }
                    };
                    h.postDelayed(r, 0);

                }else{
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            showNoDataDialog();
                        }
                    };
                    h.postDelayed(r, 0);

                }

            }
        });
        builder.show();
    }

    private void showQuantityDialog(){
        if(!buildQuantityChoices()){
            return;
        }

        // Each time the dialog opens, the first choice is selected, which means a quantity of 1.
        selectedIndex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.quantity);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_select_dialog_singlechoice1);
        for(String choice : choices){
            arrayAdapter.add(choice);
        }

        // The dialog ignores back and outside taps, so the user must press cancel or OK.
        builder.setCancelable(false);
        builder.setSingleChoiceItems((android.widget.ListAdapter) null, selectedIndex, null);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: picking the third row sets selectedIndex to 2, which gives a quantity
                // of 3.
                quantity = selectedIndex + 1;
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        showConfirmDialog();
                    }
                };
                h.postDelayed(r, 0);

            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String strName = arrayAdapter.getItem(which);
                // Tapping a row only records the index; OK is what commits it as the quantity.
                selectedIndex = which;
            }
        });
        builder.show();
    }

    private void showNoDataDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(R.string.no_data_received);
        builder.setNegativeButton(getString(R.string.cancel), null);
        // Retry reopens the prompt at the current inputIndex, which was not advanced.
        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        askNextInput();
                    }
                };
                h.postDelayed(r, 0);


            }
        });
        builder.show();
    }

    private void showNotEnoughPointsDialog(){

        AppUtils.showAlert(getString(R.string.sorry_gift_points_not_enough), getActivity());

    }

    private void showRedeemSuccess(){
        String theSummary = redeemSummary;
        String msg = String.format("%s:\n[%s]", getString(R.string.redeem_successfully), theSummary);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    private void dismissProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
            // The field is cleared so the next showProgress call builds a new dialog.
            progressDialog = null;
        }

    }

    private void showProgress(String title){
        // Only one progress dialog exists at a time. A call while one is showing keeps the
        // existing dialog and its title.
        if (progressDialog != null){
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    private void startInputs(){
        // The index is reset so each redeem starts asking from the first input.
        inputIndex = 0;
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                askNextInput();
            }
        };
        h.postDelayed(r, 0);

    }

    private void submitRedeem(){
        showProgress(getString(R.string.please_wait));
        HashMap<String, Object> req = buildRedeemRequest();
        this.currentTask = new ServerTask(TaskType.SFSSTaskType_redeemitem, req, false, getActivity(), this){
            @Override
            public void onError(TaskResult resultObject, Context theContext, Fragment fragment) {
                dismissProgress();
                // Only status 402 shows the not-enough-points notice; any other error just closes
                // the progress dialog.
                if(402 == resultObject.code){
                    showNotEnoughPointsDialog();
                }

                return;
            }

            @Override
            public void onSuccess(Map<String, Object> dictionary, Context theContext, Fragment fragment) {
                dismissProgress();
                // The cost is giftpoint times quantity, deducted so the next computeMaxQuantity
                // sees the remaining balance. For example, 1000 minus 300 times 2 leaves 400.
                giftPoints -= ((Number) selectedItem.get("giftpoint")).intValue() * quantity;
                showRedeemSuccess();

                Context theX = getContext();
                // Sends the local broadcast "NOTIFY_BUY_QUOTA_FINISH" through AppUtils after the
                // success dialog is shown.
                AppUtils.sendLocalBroadcast(theX, "NOTIFY_BUY_QUOTA_FINISH");

            }
        };

        this.currentTask.execute();
    }

    /**
     * The affordable count is the balance divided by the unit price using integer division, capped
     * at max_quantity. Example: 1000 points at a price of 300 with max_quantity 5 gives 3; with
     * max_quantity 2 it gives 2.
     */
    private void computeMaxQuantity(Map item){
        Number unitPego = (Number) item.get("giftpoint");
        int maxQty = ((Number) item.get("max_quantity")).intValue();
        int maxBuy = giftPoints / unitPego.intValue();
        maxQuantity = (maxBuy <= maxQty) ? maxBuy : maxQty;
    }

    private void proceedAfterQuantity(){
        // A count of zero or less ends the flow here without any dialog.
        if(maxQuantity <= 0) {
            return;
        }

        Handler h;
        Runnable r;
        // When only one unit is possible, the quantity dialog is skipped and quantity is fixed at
        // 1.
        if( 1 == maxQuantity ) {
            quantity = 1;
            h = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog();
                }
            };
        }else{
            h = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    showQuantityDialog();
                }
            };
        }
        h.postDelayed(r, 0);

    }
    private void fetchRedeemList(){
        String type = getString(R.string.redeem);
        String titleProgress = String.format(getString(R.string.getting_x_list), type);
        showProgress(titleProgress);
        this.currentTask = new ServerTask(TaskType.SFSSTaskType_getredeemlist, null, false, getActivity(), this){
            @Override
            public void onError(TaskResult resultObject, Context theContext, Fragment fragment) {
                dismissProgress();
                return;
            }

            @Override
            public void onSuccess(Map<String, Object> dictionary, Context theContext, Fragment fragment) {
                dismissProgress();
                // The list is rebuilt on each fetch, and entries of "redeems" that are not maps
                // are dropped.
                redeemList = new ArrayList<Map>();
                List rdl = (List)dictionary.get("redeems");
                for( Object obj : rdl){
                    if(obj instanceof Map){
                        redeemList.add((Map)obj);
                    }

                }

                // All items go into one section keyed "0", which getItemView renders as section 0.
                adapter.addSection("0", redeemList);
                adapter.notifyDataSetChanged();

            }
        };

        this.currentTask.execute();

    }

    /**
     * Fills choices with the strings "1" through maxQuantity; for example, a maxQuantity of 3
     * gives "1", "2", "3". Returns false when nothing can be bought.
     */
    private boolean buildQuantityChoices(){
        if(maxQuantity <= 0){
            return false;
        }

        int max = maxQuantity;

        choices = new ArrayList<>();
        for(int i=1; i<=max; i++){
            choices.add(String.format("%d", i));
        }

        return true;
    }

    /**
     * Reads prompts from the keys input0, input1 and so on, stopping at the first key that is
     * missing or maps to null; the map's size bounds the loop. Example: an item holding title,
     * giftpoint, input0 and input1 has size 4. The loop takes input0 and input1, stops when input2
     * is missing, and returns true with two inputs. If input0 is absent, inputs stays empty and
     * the result is false.
     */
    private boolean parseInputs(Map theDict){

        int total = theDict.entrySet().size();
        int num_inputs = 0;
        inputs = new ArrayList<>();

        for(int i=0; i<total; i++){
            String prompt = String.format("input%d", i);
            if(!theDict.containsKey(prompt)){
                break;
            }

            String inputTitle = (String)theDict.get(prompt);
            if(inputTitle != null){
                num_inputs = i + 1;
            }else{
                break;
            }
            Map input = new HashMap();
            input.put(REDEEM_INPUT_KEY, inputTitle);
            inputs.add(input);
        }

        return (num_inputs > 0) ? true : false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume this sets the redeem title, hides the up arrow and hides the activity's
        // tab layout.
        AppCompatActivity mainOuter = (AppCompatActivity) getActivity();
        mainOuter.getSupportActionBar().setTitle(getString(R.string.redeem));
        mainOuter.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        TabLayout tabWidget =  (TabLayout) getActivity().findViewById(R.id.tab_layout);
        tabWidget.setVisibility(View.GONE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if(null != getArguments()){
            // If the map has no "giftpoint" entry, giftPoints stays 0.
            HashMap theDict = (HashMap) getArguments().getSerializable("bundle_item");
            if (theDict.containsKey("giftpoint")) {
                Number totalPoints = (Number) theDict.get("giftpoint");
                giftPoints = totalPoints.intValue();
            }
        }

        adapter = new SectionedAdapter(getContext(), listView) {

            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int itemIndex, Map item) {
                LayoutInflater inflater = RedeemFragment.this.getLayoutInflater(null);
                if (0 == section) {
                    // A given convertView is reused. Every field below is rewritten, so a recycled
                    // row shows the current item.
                    if(null == convertView){
                        convertView = inflater.inflate(R.layout.list_item_buy_iab, parent, false);
                    }
                    TextView textTitle = (TextView) convertView.findViewById(R.id.text_view_title);
                    textTitle.setText((String)item.get("title"));

                    Number unitPego = (Number) item.get("giftpoint");
                    TextView textPrice = (TextView) convertView.findViewById(R.id.text_view_price);
                    textPrice.setText(String.format("%d%s", unitPego.intValue(), getString(R.string.points)));

                    TextView textDetail = (TextView) convertView.findViewById(R.id.text_view_detail);
                    textDetail.setText((String)item.get("description"));

                    TextView textAverage = (TextView) convertView.findViewById(R.id.text_view_average);
                    // The average line of this row layout is hidden for redeem items.
                    textAverage.setVisibility(View.GONE);
                }

                return convertView;
            }

            // Catch item clicks in your SectionedAdapter subclass in the onItemClicked() method.
            @Override
            public void onItemClicked(View view, int section, int row, final Map item){
                // The maximum is computed from the clicked item before selectedItem is assigned
                // below.
                computeMaxQuantity(item);

                if(maxQuantity <= 0){
                    showNotEnoughPointsDialog();
                    return;
                }

                // The item is taken from redeemList by row. This relies on the single section "0",
                // so that row indexes redeemList directly.
                selectedItem = redeemList.get(row);
                boolean hasInputs = parseInputs(selectedItem);
                Handler h;
                Runnable r;
                if(hasInputs){
                    h = new Handler();
                    r = new Runnable() {
                        @Override
                        public void run() {
                            startInputs();
                        }
                    };
                }else{
                    h = new Handler();
                    r = new Runnable() {
                        @Override
                        public void run() {
                            proceedAfterQuantity();
                        }
                    };
                }
                h.postDelayed(r, 0);

            }

        };

        listView.setAdapter(adapter);

        // The fetch starts only after the adapter is attached, so onSuccess adds its section to an
        // adapter that is already on screen.
        fetchRedeemList();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves this screen with no menu items.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_redeem_list, container, false);
        // This binds listView before onActivityCreated attaches the adapter to it.
        listView = (ListView) result.findViewById(R.id.listView);
        TextView textView = (TextView) result.findViewById(R.id.textView);
        return result;
    }



}
