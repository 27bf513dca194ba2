package brivevel.data;

import brivevel.command.Command;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A class for implementing the execution of commands to update portfolio status
 */
abstract class PortfolioCommandExecutor implements Command, Serializable {
    /**
     * Runs buy, sell and refresh requests for one portfolio as commands on the manager's queue; a
     * Boolean parameter means refresh, a TradeOrder means a trade.
     */
    private static final long serialVersionUID = 5291059599752320189L;

    /**
     * A helper class for implementing a simple, blocking notifier of buy/sell requests
     */
    private static class BlockingNotify implements OrderNotifier {
        /**
         * Lets a caller with no notifier block until the queued order reports back.
         */
        private boolean orderComplete = false;

        private String message = null;

        public synchronized void buyComplete(Celebrity target, int number, String errorMsg) {
            orderComplete = true;
            message = errorMsg;
            notify();
        }

        public synchronized void sellComplete(Celebrity target, int number, String errorMsg) {
            orderComplete = true;
            message = errorMsg;
            notify();
        }

        /**
         * If the order completed before this call, the flag skips the wait, so the notify cannot
         * be missed. A wake-up or an interrupt before the order completes waits again.
         */
        public synchronized void waitForComplete() {
            while (!orderComplete) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public String getErrorMessage() {
            return message;
        }
    }

    /**
     * A helper static class for storing outstanding trade requests
     */
    private static class TradeOrder {
        private Celebrity celeb;

        private boolean doBuy;

        private OrderNotifier notify;

        private int numberOfShares;

        TradeOrder(Celebrity target, int number, boolean buy, OrderNotifier callback) {
            celeb = target;
            numberOfShares = number;
            doBuy = buy;
            notify = callback;
        }

        /** Flag to indicate this order is to buy shares */
        boolean isBuy() {
            return doBuy;
        }

        /**
         * A null callback means nobody is told the result.
         */
        void notify(String msg) {
            if (notify != null) {
                if (doBuy) {
                    notify.buyComplete(celeb, numberOfShares, msg);
                } else {
                    notify.sellComplete(celeb, numberOfShares, msg);
                }
            }
        }

        public String toString() {
            return (doBuy ? "Buy " : "Sell ") + numberOfShares + " of " + celeb;
        }
    }

    private boolean live;

    private Portfolio portfolio;

    protected PortfolioCommandExecutor(Portfolio owner, boolean isLive) {
        live = isLive;
        portfolio = owner;
    }

    /**
     * Issue a request to buy shares of the specified celebrity
     */
    public final String buyShares(Celebrity celebrity, int number, OrderNotifier notify) {
        return issueOrder(true, celebrity, number, notify);
    }

    /**
     * Implementation of command
     */
    public String getDescription(Object param) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Portfolio ");
        buffer.append(portfolio.getUserName());
        buffer.append(" - ");
        buffer.append(portfolio.isLive() ? "live" : "local");

        if (param instanceof TradeOrder) {
            buffer.append(param);
        } else {
            buffer.append(" refresh");
        }
        return buffer.toString();
    }

    /**
     * Returns the manager of the portfolio
     * 
     * @return the manager of the portfolio
     */
    protected CelebrityManager getManager() {
        return portfolio.getManager();
    }

    /**
     * Returns the portfolio associated with this executor
     * 
     * @return the portfolio associated with this executor
     */
    protected Portfolio getPortfolio() {
        return portfolio;
    }

    /**
     * Events are suspended while a command runs so that the many intermediate changes reach
     * listeners as one batch, merged per property, when suspension ends. A command that throws
     * still resumes them, and a trade's order gets the exception's message before the engine
     * reports it.
     */
    public final int invoke(Object param) throws Exception {
        int result = 0;
        Logger logger = Logger.getLogger(getClass());
        if (param instanceof Boolean) {
            portfolio.setSuspendEvent(true);

            try {
                result = invokeRefresh(((Boolean) param).booleanValue());
            } finally {
                portfolio.setSuspendEvent(false);
            }
        } else if (param instanceof TradeOrder) {
            portfolio.setSuspendEvent(true);

            TradeOrder order = (TradeOrder) param;
            logger.debug("Executing order " + order);

            String errorMsg = null;
            try {
                if (order.isBuy()) {
                    errorMsg = invokeBuy(order.celeb, order.numberOfShares);
                } else {
                    errorMsg = invokeSell(order.celeb, order.numberOfShares);
                }

                // refresh portfolio state after each successful trade
                if (errorMsg == null) {
                    logger.info("Completed order " + order);
                    invokeRefresh(false);
                } else {
                    logger.warn(errorMsg);
                }
            } catch (Exception e) {
                errorMsg = e.getMessage();
                throw e;
            } finally {
                portfolio.setSuspendEvent(false);

                // indicate order result
                order.notify(errorMsg);
            }
        } else {
            logger.error("Unknown command " + param);
        }
        return result;
    }

    protected abstract String invokeBuy(Celebrity celeb, int number) throws IOException;

    protected abstract int invokeRefresh(boolean force) throws IOException;

    protected abstract String invokeSell(Celebrity celeb, int number) throws IOException;

    public boolean isLive() {
        return live;
    }

    /**
     * @return flag to indicate whether this executor is read only
     */
    public abstract boolean isReadOnly();

    /**
     * buyShares passes true and sellShares passes false. With a null notifier the call blocks
     * until the order runs, and its error message is returned, null on success; otherwise it
     * returns null at once.
     */
    private String issueOrder(boolean isBuy, Celebrity celebrity, int number, OrderNotifier notify) {
        BlockingNotify blocker = null;
        String msg = null;

        // for synchronous requests, create a local, blocking notifier
        if (notify == null) {
            blocker = new BlockingNotify();
            notify = blocker;
        }

        TradeOrder order = new TradeOrder(celebrity, number, isBuy, notify);
        getManager().queueCommand(this, order, 0);

        // for synchronous requests, return the result of the order
        if (blocker != null) {
            blocker.waitForComplete();
            msg = blocker.getErrorMessage();
        }
        return msg;
    }

    /**
     * Requests the executor reload the data for the portfolio using the data source
     */
    public void refresh() {
        // A queued refresh with FALSE is not forced, unlike the TRUE queued by init.
        getManager().queueCommand(this, Boolean.FALSE, 0);
    }

    /**
     * Issue a request to sell shares of the specified celebrity
     */
    public final String sellShares(Celebrity celebrity, int number, OrderNotifier notify) {
        return issueOrder(false, celebrity, number, notify);
    }
}
