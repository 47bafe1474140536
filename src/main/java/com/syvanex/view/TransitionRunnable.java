/*
 * Runs deferred transition setup for one target view. When a transition is given, it calls
 * host.removeTarget for the view and appends the views returned by
 * TransitionUtils.configureEnteringExitingViews to outputViews. When sharedElements is given, any
 * shared transition has its targets replaced by a list that holds only target.
 */
package com.syvanex.view;

import android.view.View;

import java.util.ArrayList;

public final class TransitionRunnable implements Runnable {
	public final Object transition;
	public final TransitionHost host;
	public final View target;
	public final Transition overlay;
	public final ArrayList targets;
	public final ArrayList outputViews;
	public final ArrayList sharedElements;
	public final Object sharedTransition;

	public TransitionRunnable(
			final Object transition,
			final TransitionHost host,
			final View target,
			final Transition overlay,
			final ArrayList targets,
			final ArrayList outputViews,
			final ArrayList sharedElements,
			final Object sharedTransition) {
		this.transition = transition;
		this.host = host;
		this.target = target;
		this.overlay = overlay;
		this.targets = targets;
		this.outputViews = outputViews;
		this.sharedElements = sharedElements;
		this.sharedTransition = sharedTransition;
	}

	@Override
	public void run() {
		if (transition != null) {
			host.removeTarget(transition, target);
			outputViews.addAll(TransitionUtils.configureEnteringExitingViews(host, transition, overlay, targets, target));
		}
		if (sharedElements != null) {
			if (sharedTransition != null) {
				final ArrayList<View> arrayList = new ArrayList<>();
				arrayList.add(target);
				host.replaceTargets(sharedTransition, sharedElements, arrayList);
			}
			// sharedElements ends up holding just target, even when there is no shared transition.
			sharedElements.clear();
			sharedElements.add(target);
		}
	}
}
