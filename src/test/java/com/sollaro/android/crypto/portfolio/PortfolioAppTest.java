package com.sollaro.android.crypto.portfolio;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.portfolio.portfoliodetails.PortfolioDetailsActivity;

import org.junit.Before;

/**
 * The portfolio screens have no way in from the list screen; they are entered as README says, through the list
 * screen's own replaceFragment(getPortfolioFragment(), ...).
 */
abstract class PortfolioAppTest extends AppTest {

    static final long DAY = 24L * 3600 * 1000;
    static final String BTC_USD = "tts-75667213";

    /**
     * The app's singletons live as long as the process; a test starts from a fresh process, while the test JVM keeps
     * the classes loaded between tests.
     */
    @Before
    public void freshPortfolioState() {
        DataConfiguration configuration = DataConfiguration.getInstance();
        if (configuration != null) {
            configuration.portfolioSummaryList.clear();
            configuration.selectedPortfolioPage = new PortfolioPage();
            configuration.buyPositionSymbols.clear();
        }
    }

    /** Starts the app signed in and shows the portfolio list with the given portfolios. */
    static ListActivity portfolios(String... names) {
        ListActivity list = startApp();
        signIn();
        list.replaceFragment(list.getPortfolioFragment(), false);
        Host.waitFor("the portfolio list", () -> {
            String texts = Host.texts(list);
            for (String name : names) {
                if (!texts.contains(name)) {
                    return false;
                }
            }
            return list.findViewById(R.id.portfolioRecyclerView) != null;
        }, 15000);
        return list;
    }

    /** Taps a portfolio row and returns its details screen. */
    static PortfolioDetailsActivity openPortfolio(ListActivity list, int row) {
        tap(list.findViewById(R.id.portfolioRecyclerView), row);
        return Host.follow(PortfolioDetailsActivity.class, 15000);
    }

    /** A finger's tap on a row of a RecyclerView. */
    static void tap(RecyclerView rv, int position) {
        View row = rv.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void waitFinished(Activity activity) {
        Host.waitFor(activity.getClass().getSimpleName() + " to close", activity::isFinishing, 15000);
    }
}
