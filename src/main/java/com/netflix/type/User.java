package com.netflix.type;

/*
 * User object type.
 */

public interface User extends IdObject<Integer, User>
{
}
