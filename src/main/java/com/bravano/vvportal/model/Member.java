package com.bravano.vvportal.model;

import java.io.Serializable;

// a user account; type 2 is a guest (visitor)
public class Member implements Serializable {
    public int id;
    public int type;
    public int sex;
    public long birthday;
    public double balance;
    public String identifier;
    public String token;
    public String nickname;
    public String account;
    public String phone;
    public String mail;
    public String logoUrl;
    public int provinceId;
    public int loginStatus;
    public long loginTime;

    public Member(int id, int type, int sex, long birthday, double balance, String identifier, String token,
                  String nickname, String account, String phone, String mail, String logoUrl, int provinceId,
                  int loginStatus, long loginTime) {
        this.id = id;
        this.type = type;
        this.sex = sex;
        this.birthday = birthday;
        this.balance = balance;
        this.identifier = identifier;
        this.token = token;
        this.nickname = nickname;
        this.account = account;
        this.phone = phone;
        this.mail = mail;
        this.logoUrl = logoUrl;
        this.provinceId = provinceId;
        this.loginStatus = loginStatus;
        this.loginTime = loginTime;
    }
}
