/*
 * Object type keyed by Long IDs that adds no members.
 */
package com.netflix.type;

public interface VReview extends IdObject<Long, VReview>
{
}
