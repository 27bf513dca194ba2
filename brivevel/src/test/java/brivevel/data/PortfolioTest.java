/*
 * Checks Portfolio totals, trading on a local copy, and the purchase-date rule for dividends. The
 * setup is a fresh manager whose celebrity 1 is priced at 2 with a 0.5 dividend, and a portfolio
 * of 1000 cash plus one block of 10 shares that cost 15.
 */
package brivevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class PortfolioTest {
    private CelebrityManager manager;
    private Celebrity celeb;
    private Portfolio portfolio;
    private PurchasedShares block;

    @Before
    public void portfolio() {
        manager = CelebrityManager.createManager("portfolio" + System.nanoTime());
        celeb = manager.getCelebrity(1);
        celeb.setListingDate(new Date(0));
        celeb.setSharePrice(2f);
        celeb.setPotentialDividend(0.5f);
        celeb.setUpdated();
        portfolio = new Portfolio(manager, "tester", null);
        portfolio.setCashAvailable(1000f);
        block = new PurchasedShares(portfolio, celeb, 10, new Float(15));
        portfolio.setShares(Arrays.asList(new Object[] { block }));
    }

    @Test
    public void totalsFollowCashAndSharePrices() {
        // 1000 cash plus 10 × 2 gives 1020, and the profit of 1005 is that total less the block's
        // cost of 15.
        assertEquals(1020f, portfolio.getTotalWorth().getValue(), 0.001);
        assertEquals(1005f, portfolio.getProfit().getValue(), 0.001);
        float predictedPrice = celeb.getPredictedSharePrice().getValue();
        assertEquals(1000f + 10 * predictedPrice, portfolio.getPredictedValue().getValue(), 0.01);
        float dividend = block.getPredictedDividend().floatValue();
        // The dividend is at most 5, a full week's 0.5 on each of the 10 shares.
        assertTrue(dividend > 0f && dividend <= 5f);
        assertEquals(dividend, portfolio.getPredictedDividend().getValue(), 0.001);
        assertEquals(dividend + portfolio.getPredictedValue().getValue(),
                portfolio.getPredictedWorth().getValue(), 0.01);

        // At a price of 3 the block is worth 30, the total 1030 and the profit 1015.
        celeb.setSharePrice(3f);
        assertEquals(30f, block.getWorth().floatValue(), 0.001);
        assertEquals(1030f, portfolio.getTotalWorth().getValue(), 0.001);
        assertEquals(1015f, portfolio.getProfit().getValue(), 0.001);

        portfolio.setCashAvailable(400f);
        assertEquals(430f, portfolio.getTotalWorth().getValue(), 0.001);
    }

    @Test
    public void aLocalCopyTradesWithCommission() {
        // The local copy trades on its own, and the live portfolio keeps its cash and its single
        // block.
        Portfolio local = portfolio.createLocal();
        assertNull(local.buyShares(celeb, 100, null));
        // 100 shares at 2 cost 200 plus 1% commission, which is 202, and they are held as a second
        // lot.
        assertEquals(1000f - 202f, local.getCashAvailable().getValue(), 0.01);
        assertEquals(2, local.getShares().size());

        // The older lot of 10 is sold whole, then 40 of the new one.
        assertNull(local.sellShares(celeb, 50, null));
        // Selling 50 shares at 2 less 1% pays 99.
        assertEquals(798f + 99f, local.getCashAvailable().getValue(), 0.01);
        assertEquals(1, local.getShares().size());
        PurchasedShares left = (PurchasedShares) local.getShares().iterator().next();
        assertEquals(60, left.getNumberOfShares());
        // The remaining lot keeps 60/100 of its 202 cost, which is 121.2.
        assertEquals(202f * 60 / 100, left.getCost().floatValue(), 0.01);

        // Asked to sell more than it holds, it is paid for the 60 it had.
        assertNull(local.sellShares(celeb, 100, null));
        // The sale pays 60 × 2 × 0.99 = 118.8 and leaves no holdings, yet the call still returns
        // null.
        assertEquals(897f + 60 * 2 * 0.99f, local.getCashAvailable().getValue(), 0.01);
        assertEquals(0, local.getShares().size());

        // 1000 shares at 2 cost 2000, more than the 1015.8 held, so the cash is unchanged.
        assertEquals("Not enough cash to buy", local.buyShares(celeb, 1000, null));
        assertEquals(897f + 118.8f, local.getCashAvailable().getValue(), 0.01);
        // The live portfolio is untouched.
        assertEquals(1000f, portfolio.getCashAvailable().getValue(), 0.001);
        assertEquals(1, portfolio.getShares().size());
    }

    @Test
    public void aPurchaseDateAfterTheDividendDayIsRefused() {
        Date dividendDay = manager.getDividendDay();
        try {
            // A purchase dated one second after the dividend day is refused.
            block.setPurchased(new Date(dividendDay.getTime() + 1000));
            fail("a purchase after the dividend day was taken");
        } catch (IllegalArgumentException expected) {
        }
        // Bought the day before the dividend: a seventh of the weekly dividend.
        block.setPurchased(new Date(dividendDay.getTime() - 24L * 60 * 60 * 1000));
        // 0.5 × 10 / 7 is about 0.714, and the portfolio's dividend equals this block's alone.
        assertEquals(0.5f * 10 / 7, block.getPredictedDividend().floatValue(), 0.001);
        assertEquals(0.5f * 10 / 7, portfolio.getPredictedDividend().getValue(), 0.001);
    }
}
