package com.dorteren.pulsardbs;

/**
 * The base thread never has a connection, so run skips read and reports failure; subclasses
 * supply the device access.
 */
class ReadThread extends Thread
{
    /**
     * One of the ReadDialog error codes, 0 while there is none; subclasses set it when they
     * reject a device.
     */
    protected int error = 0;

    /**
     * Raised by abort() from the event thread; a subclass checks it between transfers and stops.
     */
    protected volatile boolean m_bAbort = false;

    private boolean jobDone = false;

    /**
     * Bytes read from the device so far; the dialog's timer shows them.
     */
    protected volatile long readBytes = 0;

    public boolean isConnectionOpened()
    {
        return false;
    }

    public void openConnection()
    {

    }

    public void closeConnection()
    {

    }

    protected boolean read() throws ReadDialog.FailureException, ReadDialog.WrongPlaceException
    {
        return false;
    }

    @Override
    public void run()
    {
        // read and closeConnection run only when the connection is open; otherwise jobDone stays
        // false and the current error code tells why.
        if (isConnectionOpened())
        {
            try
            {
                jobDone = read();
            }
            catch (Exception ex)
            {
                // Any exception out of read, a FailureException on abort included, is a failed
                // read; one that follows an abort is the user's cancel.
                jobDone = false;
                if (m_bAbort)
                {
                    error = ReadDialog.USER_ABORT;
                }
            }
            closeConnection();
        }
    }

    /**
     * Asks a running read to stop; it then ends with a failure.
     */
    public void abort()
    {
        m_bAbort = true;
    }

    /**
     * Percentage of the read done, 0 to 100; the base thread makes no progress.
     */
    public int getProgress()
    {
        return 0;
    }

    public long getReadBytes()
    {
        return readBytes;
    }

    /**
     * True only when read returned true; meaningful once the thread has ended.
     */
    public boolean isJobDone()
    {
        return jobDone;
    }

    public int getError()
    {
        return error;
    }
}
