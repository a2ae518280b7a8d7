package com.telbefen.insurence;

// marks a service that clients reach through a ServiceBinder
public interface ServiceBinding {
}
