/*
 * Carries one target's last replication failure as the monitor's getLastError returns it; the
 * constructor sets every field and the getters only read them back, so a target whose handler
 * rejects a request reports, for example, HTTP code 400 with the handler's message.
 */
package net.syralia.dbrepl;

import java.util.Date;

/**
 * ReplError holds the last error of a replication target.
 */
public class ReplError
{
    private int    httpCode;
    private String reason;
    private String message;
    private String details;
    private Date   time;
    private String dms;

    public ReplError (int httpCode, String reason, String message, String details, Date time, String dms)
    {
        this.httpCode = httpCode;
        this.reason   = reason;
        this.message  = message;
        this.details  = details;
        this.time     = time;
        this.dms      = dms;
    }

    public int getHttpCode ()
    {
        return this.httpCode;
    }

    public String getReason ()
    {
        return this.reason;
    }

    public String getMessage ()
    {
        return this.message;
    }

    public String getDetails ()
    {
        return this.details;
    }

    public Date getTime ()
    {
        return this.time;
    }
}
