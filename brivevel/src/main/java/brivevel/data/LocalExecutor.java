/*
 * Carries out buy and sell orders directly on a portfolio's cash and share lots, charging 1%
 * commission each way, and does nothing on refresh. Each order returns null on success or a
 * message saying why it was refused, and recalculates the portfolio's values after changing it.
 */
package brivevel.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

final class LocalExecutor extends PortfolioCommandExecutor implements Serializable
{

   private static final long serialVersionUID = 5291059599752320189L;

   LocalExecutor(Portfolio target)
   {
      super(target, false);
   }

   protected String invokeBuy(Celebrity celebrity, int number)
   {
      String message = null;
      Portfolio portfolio = getPortfolio();
      // Buying costs 1% commission on top of the share price
      float cost = (float) (celebrity.getSharePrice().getValue() * number * 1.01);
      ChangableValue cash = portfolio.getCashAvailable();
      float newCash = cash.getValue() - cost;

      // A purchase that leaves cash at exactly zero is allowed; anything short returns the message
      // and leaves the portfolio untouched. Example: 5 shares at 10.00 cost 50.50.
      if (newCash >= 0f)
      {
         portfolio.setCashAvailable(newCash);
         portfolio.addShares(new PurchasedShares(portfolio, celebrity, number, new Float(cost)));
         portfolio.recalculateValues();
      }
      else
      {
         message = "Not enough cash to buy";
      }
      return message;
   }

   public boolean isReadOnly()
   {
      return false;
   }

   protected int invokeRefresh(boolean repeat)
   {
      return 0;
   }

   protected String invokeSell(Celebrity celebrity, int number)
   {
      String message = null;
      Portfolio portfolio = getPortfolio();
      // A copy, since lots sold whole are removed from the portfolio during the walk.
      Iterator existingShares = new ArrayList(portfolio.getShares()).iterator();
      int sharesToSell = number;

      // Lots of this celebrity are used up in list order. Selling 7 from lots of 5 then 4 removes
      // the first and cuts the second to 2 shares, with its cost halved.
      while (existingShares.hasNext() && sharesToSell > 0)
      {
         PurchasedShares element = (PurchasedShares) existingShares.next();

         if (element.getCelebrity().equals(celebrity))
         {
            int availableShares = element.getNumberOfShares();

            if (availableShares > sharesToSell)
            {
               int newShares = availableShares - sharesToSell;
               Float newPrice = element.getCost();
               // The shares left keep their part of the lot's cost, where it is known.
               if (newPrice != null)
               {
                  newPrice = new Float(newPrice.floatValue() * newShares / availableShares);
               }
               element.setNumberOfShares(newShares, newPrice);
               // This leaves the count negative, which ends the loop; the income calculation below
               // clamps it to zero.
               sharesToSell -= availableShares;
            }
            else
            {
               portfolio.removeShares(element);
               sharesToSell -= availableShares;
            }
         }
      }

      // Selling loses 1% commission from the share price, paid only on the shares there were
      float income = (float) (celebrity.getSharePrice().getValue() * (number - Math.max(sharesToSell, 0)) * 0.99);
      // Income covers only shares actually found: asking to sell 7 when 3 are held pays for 3.
      float newCash = portfolio.getCashAvailable().getValue() + income;
      portfolio.setCashAvailable(newCash);
      portfolio.recalculateValues();
      return message;
   }

}
