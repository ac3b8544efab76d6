package com.fenritec.user.vo.tokenfeed;

public class TokenFeed {
}
