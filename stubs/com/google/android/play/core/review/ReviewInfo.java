// Stand-in for Play in-app review (store service). Opaque token handed from requestReviewFlow
// to launchReviewFlow; holds nothing here.
package com.google.android.play.core.review;

public class ReviewInfo {

    ReviewInfo() {}
}
