AKTM placeholder template model
