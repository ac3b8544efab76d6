package com.fenritec.user.vo;

public class QueueService {
}
