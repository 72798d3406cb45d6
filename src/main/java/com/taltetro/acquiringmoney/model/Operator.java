/*
 * Holds an operator's code, name, password, administrator flag and an integer grant value.
 */
package com.taltetro.acquiringmoney.model;

public class Operator
{
    public String code = "";
    public String name = "";
    public String password = "";
    public int isAdministrator = 0;
    public int grant = 0;
}
