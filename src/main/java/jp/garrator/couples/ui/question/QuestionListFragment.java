/*
 * Shows a list of questions picked by one of three argument sets: an answer type, a category, or a
 * set of question IDs with a date. onActivityCreated sets the title and fills the adapter through
 * Question.findAllByType or findAllByCategory. It then calls refresh, which one second later loads
 * rows again and hands the first row to the tutorial when one is shown. Row clicks and share
 * buttons start other screens whose results return through onActivityResult. mIsQAShareLoading is
 * set on a share click and cleared by the load listener, and while it is set the home and back
 * keys do not finish the activity.
 */
package jp.garrator.couples.ui.question;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.question.QuestionListAdapter;
import jp.garrator.couples.helper.QAShareHelper;
import jp.garrator.couples.helper.QuestionClickEventHandler;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.history.anniversary.ShareFragment;
import jp.garrator.couples.util.Constants;
import jp.garrator.couples.util.DateUtils;

public class QuestionListFragment extends BaseListFragment {

  /**
   * Argument key read in onCreateView; only the category factory sets it, so the other modes fall
   * back to false.
   */
  private static final String ARGS_SHOW_TUTORIAL = "ARGS_SHOW_TUTORIAL";
  /**
   * Tag under which the tutorial is added to the activity's fragment manager, so it can be found
   * again after re-creation.
   */
  private static final String TAG_TUTORIAL = "TAG_TUTORIAL";
  /**
   * Request codes passed to QuestionClickEventHandler; onActivityResult handles both the same way.
   */
  private static final int REQUEST_ANSWER = 0;
  private static final int REQUEST_DETAIL = 1;
  private QuestionListAdapter mAdapter;
  private Bundle mArgs;
  private ProgressBar progressBar;
  /**
   * True from a share click until mOnLoadFinishListener fires; while set, home and back do not
   * finish the activity.
   */
  private boolean mIsQAShareLoading = false;
  private View mQAShareLoadingView;
  private QAShareHelper.OnLoadFinishListener mOnLoadFinishListener = new QAShareHelper.OnLoadFinishListener() {
    @Override
    public void onFinish() {
      mIsQAShareLoading = false;
    }
  };
  /**
   * Non-null only while the share editor is shown; onBackPressed uses it to choose between closing
   * the editor and finishing the activity.
   */
  private ShareFragment mShareFragment;
  private QuestionTutorialFragment3 mTutorialFragment;
  /**
   * Whether setTutorialQuestion should pass a question to mTutorialFragment.
   */
  private boolean mShowTutorial;

  /**
   * Type mode: IS_TYPE is true and IS_CATEGORY false. onActivityCreated and refresh test these two
   * flags in that order.
   */
  public static QuestionListFragment newInstance(Question.Type type) {
    Bundle args = new Bundle();
    args.putSerializable("jp.garrator.couples.QUESTION_TYPE", type);
    args.putBoolean("jp.garrator.couples.QUESTION_IS_TYPE", true);
    args.putBoolean("jp.garrator.couples.QUESTION_IS_CATEGORY", false);
    QuestionListFragment fragment = new QuestionListFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Category mode is the only factory that can request the tutorial.
   */
  public static QuestionListFragment newInstance(Question.Category category, boolean showTutorial) {
    Bundle args = new Bundle();
    args.putSerializable("jp.garrator.couples.QUESTION_CATEGORY", category);
    args.putBoolean("jp.garrator.couples.QUESTION_IS_TYPE", false);
    args.putBoolean("jp.garrator.couples.QUESTION_IS_CATEGORY", true);
    args.putBoolean(ARGS_SHOW_TUTORIAL, showTutorial);
    QuestionListFragment fragment = new QuestionListFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * ID mode: both flags are false, so the last branch runs, which titles the screen by date and
   * looks questions up by these IDs.
   */
  public static QuestionListFragment newInstance(long[] questionIds, long date) {
    Bundle args = new Bundle();
    args.putLongArray("jp.garrator.couples.QUESTION_IDS", questionIds);
    args.putLong("jp.garrator.couples.QUESTION_DATE", date);
    args.putBoolean("jp.garrator.couples.QUESTION_IS_TYPE", false);
    args.putBoolean("jp.garrator.couples.QUESTION_IS_CATEGORY", false);
    QuestionListFragment fragment = new QuestionListFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed for onOptionsItemSelected to receive the home item.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_question_list, null, false);
    this.progressBar = getPb(root, R.id.progress_bar);
    mQAShareLoadingView = getV(root, R.id.include_qa_share_loading_container);

    boolean showTutorial = getArguments().getBoolean(ARGS_SHOW_TUTORIAL, false);
    if (savedInstanceState != null) {
      // A re-created screen keeps the restored tutorial instead of adding a second one.
      mTutorialFragment = (QuestionTutorialFragment3) getFragmentActivity().getSupportFragmentManager().findFragmentByTag(TAG_TUTORIAL);
      mShowTutorial = mTutorialFragment != null;
    } else if (showTutorial) {
      showQuestionTutorial();
    }

    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Starts empty; each mode fills it below or in refresh.
    mAdapter = new QuestionListAdapter(getFragmentActivity(), new ArrayList<Question>());
    
    mArgs = getArguments();
    if( mArgs.getBoolean("jp.garrator.couples.QUESTION_IS_TYPE") ){
      Question.Type type = (Question.Type)mArgs.getSerializable("jp.garrator.couples.QUESTION_TYPE");
      if(type == Question.Type.ONLY_PARTNER_ANSWERED){
        setTitle(R.string.qa_only_partner_answered_label);
      }
      else if(type == Question.Type.BOTH_ANSWERED){
        setTitle(R.string.qa_both_answered_label);
      }

      // Rows are available at once; refresh later calls addAll on this same adapter.
      mAdapter.addAll(Question.findAllByType(type));
      // The adapter is attached only when rows exist; otherwise it stays detached until a
      // successful refresh attaches it.
      if (!(mAdapter.isEmpty())) {
        setListAdapter(mAdapter);
      }
    }
    else if( mArgs.getBoolean("jp.garrator.couples.QUESTION_IS_CATEGORY") ){
      Question.Category category = (Question.Category)mArgs.getSerializable("jp.garrator.couples.QUESTION_CATEGORY");
      setTitle(category.getTitleResId());

      mAdapter.addAll(Question.findAllByCategory(category));
      if (!(mAdapter.isEmpty())) {
        setListAdapter(mAdapter);
      }      
    }
    else{
      long date = mArgs.getLong("jp.garrator.couples.QUESTION_DATE");
      setQuestionDate(date);
    }
    // Runs in every mode, one second later, with the progress bar shown in the meantime.
    refresh();
    mAdapter.setClickListener(new QuestionListAdapter.OnClickListener() {
      @Override
      public void onClick(Question question) {
        QuestionClickEventHandler.startEditAnswerActivity(QuestionListFragment.this, question, REQUEST_ANSWER);
      }

      @Override
      public void onTwitterClick(Question question) {
        // Set before the helper call so back and home are blocked from the start of the load.
        mIsQAShareLoading = true;
        QAShareHelper.onTwitterClick(question, getFragmentActivity(), QuestionListFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
      }

      @Override
      public void onInstagramClick(Question question) {
        mIsQAShareLoading = true;
        QAShareHelper.onInstagramClick(question, getFragmentActivity(), QuestionListFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
      }

      @Override
      public void onEditClick(Question question) {
        // The action bar stays hidden while the share editor covers the list; onBackPressed and
        // the edit-answer result show it again.
        hideActionBar();
        mShareFragment = ShareFragment.newInstance(question);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_question_list_share_fragment_container, mShareFragment);

        // commitAllowingStateLoss lets the transaction go through even after the state was saved,
        // at the risk of it being lost on restore.
        transaction.commitAllowingStateLoss();
      }
    });

    // A transparent selector hides the pressed highlight on rows.
    getListView().setSelector(android.R.color.transparent);
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A card click can start either a detail or an answer screen, so both request codes are
        // passed.
        QuestionClickEventHandler.handleQuestionCardClick(QuestionListFragment.this, mAdapter.getItem(position), REQUEST_DETAIL, REQUEST_ANSWER);
      }
    });

  }

  /**
   * Shows the progress bar, then waits 1000 ms on a Handler bound to the calling thread's looper
   * before loading by mode. Each success path adds the loaded list to mAdapter, attaches it, hides
   * the bar and updates the tutorial. Failures only hide the bar. Called from onActivityCreated
   * and after edit-answer results.
   */
  private void refresh(){
    this.progressBar.setVisibility(View.VISIBLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				if(mArgs.getBoolean("jp.garrator.couples.QUESTION_IS_TYPE")){
		      final Question.Type type = (Question.Type)mArgs.getSerializable("jp.garrator.couples.QUESTION_TYPE");
		      // The callback is built with this fragment; findDBInBackground gives the same lookup
		      // by type that onActivityCreated used.
		      Question.getQuestions(getFragmentActivity(), type, 1000, 1, new RequestResult<List<Question>>(QuestionListFragment.this) {
		      	
		      	@Override
		  			public List<Question> findDBInBackground() {
		  				return Question.findAllByType(type);
		  			}

		        @Override
		        public void updateViewOnSuccess(List<Question> dbData) {
		          mAdapter.addAll(dbData);
		          setListAdapter(mAdapter);
		          progressBar.setVisibility(View.GONE);
		          setTutorialQuestion();
		        }

		        @Override
						public void updateViewOnFailure(final int errorCode, final String message) {
		        	progressBar.setVisibility(View.GONE);
						}	
		      });
				}
				else if(mArgs.getBoolean("jp.garrator.couples.QUESTION_IS_CATEGORY")){
		      final Question.Category category = (Question.Category)mArgs.getSerializable("jp.garrator.couples.QUESTION_CATEGORY");

		      // The category path mirrors the type path, only without the extra numeric arguments.
		      Question.getQuestions(getFragmentActivity(), category, new RequestResult<List<Question>>(QuestionListFragment.this) {
		      	
		      	@Override
		  			public List<Question> findDBInBackground() {
		  				return Question.findAllByCategory(category);
		  			}		      	

		        @Override
		        public void updateViewOnSuccess(List<Question> dbData) {
		          mAdapter.addAll(dbData);
		          setListAdapter(mAdapter);
		          progressBar.setVisibility(View.GONE);
		          setTutorialQuestion();
		        }

		        @Override
						public void updateViewOnFailure(final int errorCode, final String message) {
		        	progressBar.setVisibility(View.GONE);
						}	
		      });
				}
				else{
					progressBar.setVisibility(View.VISIBLE);
					// questions is final so both runnables can share it: the first fills it and
					// the second moves it into the adapter.
					final long[] questionIds = mArgs.getLongArray("jp.garrator.couples.QUESTION_IDS");
					final List<Question> questions = new ArrayList<>();
          ThreadHelper.runInBackgroundThenUi(new Runnable() {            
            @Override
            public void run() {
              questions.addAll(Question.findByIdentities(questionIds));             
            }
          }, new Runnable() {            
            @Override
            public void run() {
              mAdapter.addAll(questions);
              // Unlike the other modes, an empty result leaves the adapter detached.
              if (!(mAdapter.isEmpty())) {
                setListAdapter(mAdapter);
              }
              progressBar.setVisibility(View.GONE);
              setTutorialQuestion();
            }
          });
				}
			}
		}, 1000);
    
  }

  @Override
  protected String getGAScreenName() {
    return "Q&A";
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case android.R.id.home:
        // While a share load runs, the home tap is ignored; super still receives the item either
        // way.
        if (!mIsQAShareLoading) {
          getFragmentActivity().finish();
        }
        break;
      default:
        break;

    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Detail and answer results only redraw the current rows, and only on RESULT_OK.
    // REQUEST_QUESTION_EDIT_ANSWER_ACTIVITY (13) and QAShareHelper.REQUEST_EDIT_ANSWER (1024)
    // reload through refresh, and the first also shows the action bar again.
    switch (requestCode) {
      case REQUEST_DETAIL:
      case REQUEST_ANSWER:
        if (resultCode == Activity.RESULT_OK) {
          // Existing rows are redrawn; nothing is reloaded.
          mAdapter.notifyDataSetChanged();
        }
        break;
      case Constants.REQUEST_QUESTION_EDIT_ANSWER_ACTIVITY:
        refresh();
        showActionBar();
        break;
      case QAShareHelper.REQUEST_EDIT_ANSWER:
    	  refresh();
    	  break;
      default:
        break;
    }
  }

  /**
   * The first press closes the share editor if one is open. A later press finishes the activity
   * unless a share load is running.
   */
  public void onBackPressed() {
    if (mShareFragment != null) {
      showActionBar();
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.remove(mShareFragment);
      transaction.commitAllowingStateLoss();
      // Cleared so the next back press finishes instead.
      mShareFragment = null;
    } else if (!mIsQAShareLoading) {
      getFragmentActivity().finish();
    }
  }

  private void setQuestionDate(long date){
    // The title is the date as formatted by DateUtils.getMonthDayWeek.
    String dateStr = DateUtils.getMonthDayWeek(getFragmentActivity(),date);
    setTitle(dateStr);
    
  }

  private void showQuestionTutorial() {
    // Set before the add so setTutorialQuestion feeds this tutorial once rows load.
    mShowTutorial = true;
    
    mTutorialFragment = new QuestionTutorialFragment3();
    // Cannot be dismissed by the user; onResume dismisses it after isClicked reports true.
    mTutorialFragment.setCancelable(false);
    FragmentTransaction transaction = getFragmentActivity().getSupportFragmentManager().beginTransaction();
    // Added to the activity's manager, not the child manager, under TAG_TUTORIAL, so onCreateView
    // can find it after re-creation.
    transaction.add(mTutorialFragment, TAG_TUTORIAL);
    transaction.commitAllowingStateLoss();
  }

  private void setTutorialQuestion() {
    if (mShowTutorial) {
      // The first row's question is handed to the tutorial; with no rows it gets none and closes.
      Question question = getListAdapter().isEmpty() ? null : (Question) getListAdapter().getItem(0);
      mTutorialFragment.setData(question);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checked on each resume; once the tutorial reports a click, it is dismissed.
    if (mTutorialFragment != null && mTutorialFragment.isClicked()) {
      mTutorialFragment.dismiss();
    }
  }

}
