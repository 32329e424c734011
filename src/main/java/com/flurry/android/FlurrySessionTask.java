/*
 * Runnable that, for the given agent and context, calls FlurryAgent.access$2400 only when the
 * agent's q_2 flag is false, then always calls access$2500 with the force flag.
 */
package com.flurry.android;

import android.content.Context;

final class FlurrySessionTask implements Runnable
{
    private Context context;
    private FlurryAgent agent;
    private boolean force;

    FlurrySessionTask(FlurryAgent agent, Context context, boolean force)
    {
        this.agent = agent;
        this.context = context;
        this.force = force;
    }

    public final void run()
    {
        if(!agent.q_2)
            FlurryAgent.access$2400(agent, context);
        FlurryAgent.access$2500(agent, context, force);
    }
}
