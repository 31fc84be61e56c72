package io.ixvabex.shield.util

/** EventBus 事件：订单已支付或到账中 */
class PaymentSuccessEvent
